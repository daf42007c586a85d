/*
 * Base controller that persists what the server sends. saveState copies each complete group of
 * fields from a ServerRequest into PrefStore or a record cache, nulling several packets once
 * stored. It then hands any pending list to NavHandler and notifies the listener when that fails.
 * The lifecycle hooks are empty for subclasses, and onError prompts a retry and reports the error
 * code to Tracker. A static initializer opens the shared "image" record cache, also exposed as
 * AppConfig.gameSettings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SettingsStore extends ObjectCache {
   public int version;
   public static Integer defaultSize;
   public static RecordIndexCache imageStore;
   public static boolean dirty;

   public void onTick(int ticks) {
   }

   public void onStart(int ticks) {
   }

   public void onStop(int ticks) {
   }

   /**
    * Drops what this controller has asked the server for; reload asks for its data again. A
    * controller with requests of its own overrides them (RemoteSearch); the base has none.
    */
   public void cancelRequests() {
   }

   public void reload() {
   }

   /**
    * Any exception while prompting or reporting is swallowed, and 0 is always returned. For
    * example, an amount of 5 is reported as "ErrorCode-5" under event "EN00", together with the
    * encoded response.
    */
   public long onError(final TxNode response, int amount) {
      try {
         NavHandler.sendData("服务器连接失败，是否重试", new int[]{12, 3}, new int[]{-106, -107}, true);
         Tracker tracker = Tracker.getInstance();
         String event = "EN00";
         StringBuffer measure = new StringBuffer();
         tracker.report(event, measure.append("ErrorCode-").append(amount).toString(), TxNode.encode(response), true);
      } catch (Exception exception) {
      }

      return 0L;
   }

   /**
    * Keys must be Integer and values byte[]. extendedFlag clears the target first so it ends up
    * holding only these records. save runs once after every write, and any exception silently
    * skips the remaining writes and the save.
    */
   private static void writeRecords(Hashtable records, RecordIndexCache target, boolean extendedFlag) {
      try {
         if(extendedFlag)
            target.clear();

         Enumeration category = records.keys();
         Integer size = null ;

         while(category.hasMoreElements()) {
        	   size = (Integer)category.nextElement();
            target.write(size, (byte[])records.get(size));
         }

         target.save();
      } catch (Exception exception) {
      }

   }

   public SettingsStore(NavHandler handler) {
      super(handler);
      this.version = 0;
   }

   //将请求中携带的各类数据依次写入本地存储，出错时提示用户
   public final boolean saveState(final ServerRequest keyInfo) {
		// Each group is saved only when all its fields are present. An exception stops the
		// remaining groups but not the pending-list handling below: a RuntimeException shows the
		// storage-full message, and any other exception shows the service-unavailable message.
		try {
         if(keyInfo.caption != null && keyInfo.captionPacket != null) {
            PrefStore.setRoadColor(keyInfo.caption, keyInfo.captionPacket);
            // Nulling the packet after saving frees it and stops a later saveState call on the
            // same request from writing it again.
            keyInfo.captionPacket = null;
         }

         if(keyInfo.detail != null && keyInfo.detailPacket != null) {
            PrefStore.setPolygonColor(keyInfo.detail, keyInfo.detailPacket);
            keyInfo.detailPacket = null;
         }

         if(keyInfo.note != null && keyInfo.notePacket != null) {
            PrefStore.setOtherColor(keyInfo.note, keyInfo.notePacket);
            keyInfo.notePacket = null;
         }

         if(keyInfo.extraPacket != null) {
            PrefStore.savePrefConfig(keyInfo.extraPacket);
            keyInfo.extraPacket = null;
         }

         if(keyInfo.menuTitle != null && keyInfo.menuIds != null && keyInfo.menuIds.length > 0
               && keyInfo.menuNames != null && keyInfo.menuOptions != null && keyInfo.menuPacket != null) {
            PrefStore.setServerConfig(keyInfo);
         }

         // Here the city version comes from errorMessage and the list version from geometry.
         if(keyInfo.errorMessage != null && keyInfo.imageBytes != null) {
            PrefStore.saveCityVersion(keyInfo.errorMessage);
            PrefStore.saveCities(keyInfo.imageBytes);
            PrefStore.saveCitiesVersion(keyInfo.geometry);
         }

         if(keyInfo.rawData != null && keyInfo.rawData.length > 0) {
            PrefStore.saveEntitlement(keyInfo.rawData);
         }

         if(keyInfo.code != null && keyInfo.codePacket != null) {
            PrefStore.setTrafficRules(keyInfo.code, keyInfo.codePacket);
         }

//为true且sessionMap中有数据时，清除自定义语音缓存
         if(keyInfo.altFlag && keyInfo.sessionMap != null && keyInfo.sessionMap.size() > 0) {
             RecordIndexCache.audio.clear();
         }

//为true且tokenMap中有数据时，清除图片缓存
         if(keyInfo.pinFlag && keyInfo.tokenMap != null && keyInfo.tokenMap.size() > 0) {
             imageStore.clear();
         }

//图片文件列表不为空->写入图片存储，再保存String格式的图片存储信息
         if(keyInfo.tokenMap != null && keyInfo.tokenMap.size() > 0) {
            // onStart(3) gives subclasses a hook just before the image records are written.
            onStart(3);
            SettingsStore.writeRecords(keyInfo.tokenMap,

            		imageStore,//写入存储器

            		true);
            keyInfo.tokenMap = null;
            // The inventory is built from the cache's sizes after the write, so it lists only what
            // was stored.
            PrefStore.saveImageInventory(AppInfo.buildKeyString(imageStore.getSizes()));
         }

//自定义语音文件列表不为空->写入语音存储，再保存String格式的语音存储信息
         if(keyInfo.sessionMap != null && keyInfo.sessionMap.size() > 0) {
        	 SettingsStore.writeRecords(keyInfo.sessionMap,
        			 RecordIndexCache.audio,//写入存储器
        			 false);
        	 keyInfo.sessionMap = null;
             PrefStore.saveAudioInventory(AppInfo.buildKeyString(
            		 RecordIndexCache.audio.getSizes()));
         }

		//规则数据的成员均非空->保存规则
        if(keyInfo.status != null && keyInfo.settings != null && keyInfo.profileIds
        		 != null && keyInfo.bytesData != null && keyInfo.keyTable != null) {
        	 // The rules are saved as a five-element vector in this fixed order.
        	 Vector log = new Vector();
             log.addElement(keyInfo.status);
             log.addElement(keyInfo.settings);
             log.addElement(keyInfo.profileIds);
             log.addElement(keyInfo.bytesData);
             log.addElement(keyInfo.keyTable);

             PrefStore.saveRules(log);
          }

         if(keyInfo.sessionToken != null && keyInfo.header != null) {
            PrefStore.saveCatTreeVersion(keyInfo.sessionToken);
            PrefStore.saveCatTree(keyInfo.header);
            if(keyInfo.sessionKey != null) {
               PrefStore.putString("hotspot", keyInfo.sessionKey);//热点保存
            }

            keyInfo.header = null;
         }

         if(keyInfo.label != null && keyInfo.labelPacket != null) {
            PrefStore.saveMenuVersion(keyInfo.label);
            PrefStore.saveMenuData(keyInfo.labelPacket);
         }

         if(keyInfo.itemList != null && keyInfo.itemList.size() != 0) {
            // Deleting the store first makes the new list replace the old one instead of adding to
            // it.
            PrefStore.deleteStore("recentstops");
            PrefStore.saveVector("recentstops", keyInfo.itemList, true);
         }

         if(keyInfo.extraItems != null && keyInfo.extraItems.size() != 0) {
            PrefStore.deleteStore("favorites");
            PrefStore.saveVector("favorites", keyInfo.extraItems, true);
         }

         if(keyInfo.extraInfoPacket != null) {
             // The first message, when there is one, is saved as the version before the whole
             // packet.
             if(keyInfo.extraInfoPacket.getMessageCount() > 0) {
                PrefStore.saveAudRecordVersion(keyInfo.extraInfoPacket.getMessage(0));
             }

            PrefStore.saveAudRecord(keyInfo.extraInfoPacket);
         }

         if(keyInfo.listPacket != null) {
            if(keyInfo.listPacket.getMessageCount() > 0) {
               PrefStore.saveAudRecordVersion(keyInfo.listPacket.getMessage(0));
            }

            PrefStore.saveAudRecordNames(keyInfo.listPacket);
         }

         // The tracker is given the reference and started only if it has not started yet.
         if(keyInfo.reference != null && keyInfo.reference.length() > 0 && !Tracker.getInstance().started) {
            Tracker.getInstance();
            Tracker.send(keyInfo.reference);
            Tracker.getInstance().start();
         }

         if(keyInfo.hostName != null && keyInfo.hostPort != null) {
            PrefStore.savePdeServer(keyInfo.hostName, keyInfo.hostPort);
         }

         if(keyInfo.newPin != null && keyInfo.userId != null) {
             PrefStore.saveLoginInfo(AppInfo.cachedDeviceId, keyInfo.newPin, keyInfo.userId, keyInfo.epin);
         }

         if(keyInfo.choicePacket != null) {
            PrefStore.saveUpdateInfo(keyInfo.choicePacket);
         }

         if(keyInfo.confirmPacket != null) {
            PrefStore.saveServerResource(keyInfo.confirmPacket);
            keyInfo.confirmPacket = null;
         }

         if(keyInfo.promptPacket != null) {
            PrefStore.saveServerParam(keyInfo.promptPacket);
            keyInfo.promptPacket = null;
         }
      } catch (RuntimeException e) {
    	  String log = "存储空间已满,请清空重试";
          NavHandler.sendMessage(log);
   	  }
        catch(Exception exc){
    	   String log = "目前服务不可用,请稍后重试";
           NavHandler.sendMessage(log);
    }
      boolean complete = true;
      // The pending list is cached under key 100 (defaultSize) before NavHandler.handleResult
      // decides whether handling is complete. With no pending list the result is true.
      if(keyInfo.pendingList != null && keyInfo.pendingList.size() > 0) {
          put(defaultSize, keyInfo.pendingList);
          complete = NavHandler.handleResult(this);
      }

      if(!complete) {
          // A false result is passed to the listener as event -8.
          this.listener.onEvent(this, -8);
      }

      return complete;
   }

//连接失败时的重试提示
   public static String getRetryMessage() {
      return "服务器连接失败，是否重试";
   }

   static {
      // Failures are swallowed, leaving imageStore and AppConfig.gameSettings as far as they were
      // set.
      try {
     	 defaultSize = new Integer(100);
         imageStore = new RecordIndexCache("image", true);
         imageStore.load();
         AppConfig.gameSettings = imageStore;
     } catch (Exception exception) {
      }

   }
}
