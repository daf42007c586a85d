/*
 * Full-screen agreement page. The constructor wraps the agreement text into a shared line list
 * sized to the canvas width. paint draws a centered background, two images in the bottom corners,
 * a window of text lines and a scroll thumb. Key code -6 stores acceptance in the record store and
 * hands control to the owner's next screen through releaseResources. Key code -7 exits the
 * application. Up and down keys move scrollOffset in steps of 3 within 0 to 30.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import localres.ResourceConfig;

public final class ProtocolCanvas extends Canvas {
	protected Dict owner = null;
	protected String backgroundPath = null;
	protected String[] buttonPaths = null;
	private Image leftButtonImage = null;
	private Image rightButtonImage = null;   //含有左右按键的特征及位置
	private Image skipImage=null;
	private String agreementText;
	private Font font = Font.getDefaultFont();
	protected int lineHeight = font.getHeight();
	/**
	 * Static, so all instances share one list. layoutText clears it before wrapping.
	 */
	private static Vector textLines = new Vector();
	private int scrollOffset=0;
	private int lineSpacing = ResourceConfig.is176||ResourceConfig.is128?font.getHeight()+1:font.getHeight()+5;

	public ProtocolCanvas(Dict owner, long delayMs, String backgroundPath,
			String[] buttonPaths) {
		this.owner = owner;
		this.backgroundPath = backgroundPath;
		this.buttonPaths = buttonPaths;
		String str1 = "       此无线设备（包括但不限于随设备一起提供的任何媒体，下称“设备”）包含软件，软件的所有权归其第三方供应商及许可方所有（“软件”）,并非星河通讯提供。使用此“设备”即表示您接受此最终用户许可协议。";
		String str2 = "       不得复制、修改、散布、反向设计、反编译、以别的方式改变或以其它任何手段来泄露该软件的源代码或任何组成部分。为避免疑虑，倘若第三方以书面方式同意遵循这些条款，您将永远有权向其转让该软件的全部权利和义务，当且仅当与收到软件的设备一起时。";
		String str3 = "       在使用该软件前，请仔细阅读帮助说明，在详细了解该软件使用方法后开始使用。咨询该软件的使用方法，请联系该软件提供商的客户服务。";
		String str4 = "       此软件是由独立的第三方“按原样”提供，软件的所有权归其第三方及许可方所有， 星河通讯未作任何改动。在适用法律允许的范围内，无论在任何情况下，星河通讯及其第三方供应商和许可方均不对任何继发性或偶然性损害，或任何利润损失及收入损失负责。";
		// The double newline after the first paragraph yields an empty line between paragraphs.
		agreementText = str1 + "\n\n" + str2 + "\n" + str3 + "\n" + str4;
		loadImages();
		layoutText();
	}
	//将总的String按照一定的范围分割成更小的String存放在容器中
	private void layoutText(){
		textLines.removeAllElements();
		wrapText(agreementText, this.getWidth()-15);
	}
	public final void wrapText(String totalText,int lineWidth){
		String textLine=null;
		String textTail=null;
		int position = 0;
		textTail=totalText;
		// Each pass takes measureLine's character count as one line, drops a trailing newline from
		// it, and continues on the rest. When measureLine returns 0, the remaining tail fits and
		// is appended as the last line.
		while( ( position=measureLine( textTail,font,lineWidth,true ) )>0){
			if(textTail.charAt(position-1)=='\n'){
				textLine=textTail.substring(0, position-1);
			}else
			{
				textLine=textTail.substring(0, position);
			}
			textLines.addElement(textLine);
			textTail=textTail.substring(position, textTail.length());
		} textLines.addElement(textTail);
	}
	//返回一行应取的字符数,lastWordFill是断行标志
	public static final int measureLine(String text, Font font,
	          int totalWidth, boolean lastWordFill) {
	        // Returns how many characters of text form the next line, or 0 when all of the text
	        // fits with no newline (empty text also gives 0). lastSpace tracks the index of the
	        // last character that still fitted.
	        int lineWidth = 0;
	        int pos = 0;
	        String currentText = "";
	        int lastSpace = 0;
	        for (pos = 0; pos < text.length(); pos++) {
	            currentText = text.charAt(pos) + "";
	            if (currentText.equals("\n") ){
	            	// A leading newline returns 1, giving an empty line. Otherwise lastSpace is
	            	// pos-1, so pos+1 is returned and the newline is included. For "ab\ncd" that
	            	// is 3, leaving "ab" as the line and "cd" as the tail.
	            	if(pos==0){
	            		
						return lastSpace+1;	            		
	            	}
	               else  {
					return lastSpace+2;}// 如果是换行符则直接换行
	            }
	            lineWidth += font.charWidth(currentText.charAt(0));
	            if (lineWidth > totalWidth) {
	                if (lastWordFill) {
	                    // Word-wrap
	                    for (int i = lastSpace; i >= 0; i--) {
	                        // Scans back from the last fitting character to the nearest character
	                        // outside '0' to 127, so runs of digits and letters are not split.
	                        // Chinese characters are 128 or above, so Chinese text breaks right at
	                        // the width limit. If nothing qualifies, the break stays after the
	                        // last fitting character.
	                        if (text.charAt(i) < '0' || text.charAt(i) >= 128) {// 在数字字母以外或非ASCII字符处断行
	                            lastSpace = i;
	                            break;
	                        }
	                    }
	                }
				return lastSpace+1;// 返回指定长度内字符数目
	            } else {// 如果指定长度未满
	                lastSpace = pos;
	            }
	        }
	        return 0;
	    }

	public final void loadImages() {
		try {
			skipImage=Image.createImage("/res/protocol/skip.png");
			leftButtonImage = Image.createImage(buttonPaths[0]);
			rightButtonImage = Image.createImage(buttonPaths[1]);
		} catch (Exception e) {
			System.out.println("load image出错了");
		}
	}

	public final void show() {
		this.setFullScreenMode(true);
		owner.getDisplay().setCurrent(this);
		this.repaint();	
	}

	public final void releaseResources() {
		freeImages();
	}
	// 按键处理
	protected final void keyPressed(int keyCode) {
		this.repaint();
		switch (keyCode) {
		case -7: {
			leftButtonImage = null;
			rightButtonImage = null;
			System.gc();
			owner.exitApp();// 退出程序

		}
			break;
		case -6: {
			try {
				// Twenty one-byte records are written only when the store is empty. The next
				// launch therefore counts records and skips the agreement. A failure is only
				// printed, and the screen still moves on.
				RecordStore recordStore=RecordStore.openRecordStore("secret%%", true);
				int num = recordStore.getNumRecords();
				if(num ==0){
					byte ar[] = new byte[1];
					for(int i=0;i<20;i++){
					recordStore.addRecord(ar, 0, ar.length);}
				} 
        				
				recordStore.closeRecordStore();		  
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			releaseResources();
		}
			break;
			
		default:
			break;
		}

		// This switch runs for every key, including -6 and -7.
		switch (getGameAction(keyCode)) {

		case Canvas.UP: // 上键向上滚动
		{
			scrollOffset -= 3;
			if(scrollOffset<0){
				scrollOffset = 0;
			}
		} break;
		case Canvas.DOWN: // 下键向下滚动
		{
			scrollOffset +=3;
			// scrollOffset only moves in steps of 3 from 0, so it stays a multiple of 3 from 0 to
			// 30.
			if(scrollOffset>30){
				scrollOffset=30;
			}
			
		}
			break;
		default:
			break;
		}
	this.repaint();	
	}
	
	protected final void paint(Graphics g) {
		int w = this.getWidth();																						
		int textPadWidth=ResourceConfig.is128?9:4;
		// The 128 build uses x 9 and y 16 plus the line height, and the 176 build uses x 4 and y
		// 25 plus the line height. Other builds use x 4 and y 5 plus the line height.
		int textPadHeight=ResourceConfig.is128?16+lineHeight:ResourceConfig.is176?25+lineHeight:5+lineHeight;
		// Order sets stacking: the background first, then the button images, text and scroll thumb
		// on top.
		drawSplash(g);
		drawButtons(g);
		drawText(g,textPadWidth,textPadHeight,w);		
		drawScrollBar(g,11);
	}
	public final void drawScrollBar(Graphics g,int scrollRange){
		int barx=ResourceConfig.is128?125:ResourceConfig.is176?170:231;				
		int bary=ResourceConfig.is128?52:ResourceConfig.is176?71:40;						
		// scrollOffset%3 is always 0 here, so the thumb step k = scrollOffset/3 runs 0 to 10. With
		// scrollRange 11 the offset is 209*k/10. For example, scrollOffset 15 gives k = 5 and
		// 1045/10 = 104 px below bary.
		g.drawImage(skipImage, barx,bary+209*((scrollOffset/3)+(scrollOffset%3))/(scrollRange-1), Graphics.TOP | Graphics.LEFT);		
	}
	
	private void drawText(Graphics g,int textPadWidth,int textPadHeight,int w){
		g.setColor(0xffffff);
		int index=-1;
		int lineDivider=0;
		int wordLimit=0;
		// yLimit is scrollOffset+9, so lines scrollOffset through scrollOffset+8 are drawn, nine
		// at most. The first line sits one lineSpacing below the padding.
		int allLine=scrollOffset+10;
		textPadHeight+=lineSpacing;
		int yLimit=allLine-1;
//绘制当前可见的行
		for(lineDivider=0;lineDivider<textLines.size();lineDivider++){			
			index++;		
			if(index>=scrollOffset){	
				if(index<yLimit){					
					g.drawString(textLines.elementAt(lineDivider).toString(),textPadWidth, textPadHeight, Graphics.TOP | Graphics.LEFT);
					textPadHeight+=lineSpacing;						
				}
				else break;
		  }
		}
	}
												//画背景图片
	protected final void drawSplash(Graphics g) {
		if (backgroundPath == null) {
			return;
		} 
		Image img = null; 
		try { 
			// The background is loaded from the resource on every paint. It is centered, with its
			// offset held at 0 when the image is larger than the screen.
			img = Image.createImage(backgroundPath); 
			} catch (java.io.IOException ex) //没有找到图片时抛出异常
			{ System.out.print("Load splah image error");
			} 
		//绘制图片,计算图片的显示位置
		int x,y;
		x=(this.getWidth() - img.getWidth()) / 2;
		y=(this.getHeight() - img.getHeight()) / 2;
		g.drawImage(img,x>0?x:0, y>0?y:0, Graphics.TOP | Graphics.LEFT);																		
	}												
												//画左右按键图片
	protected final void drawButtons(Graphics g) {
		int x, y;											// 画左键图片
		y = (this.getHeight() - leftButtonImage.getHeight());
		x = 0;
		g.drawImage(leftButtonImage, x, y > 0 ? y : 0,
				Graphics.TOP | Graphics.LEFT);

		// 画右键图片
		x = (this.getWidth() - rightButtonImage.getWidth());
		y = (this.getHeight() - rightButtonImage.getHeight());
		g.drawImage(rightButtonImage, x > 0 ? x : 0, y > 0 ? y : 0,
				Graphics.TOP | Graphics.LEFT);

	}
	// 释放图片
	public final void freeImages() {
		leftButtonImage = null;
		rightButtonImage = null;
		// showNextScreen switches the display away from this canvas, which makes this the hand-off
		// point after acceptance.
		owner.showNextScreen();
		System.gc();
	}

}
