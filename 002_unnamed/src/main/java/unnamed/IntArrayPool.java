/*
 * Hands out reusable three-int arrays from 3000 preallocated slots. Each slot has an in-use flag,
 * and each handed-out array's slot is recorded in a Hashtable keyed by array identity. initPool
 * must run before acquire or release, since their static fields are null until then. acquire falls
 * back to a fresh, untracked array when every slot is taken.
 */
package unnamed;

import java.util.Hashtable;

/**
 * 整数数组对象池，用于复用整数数组
 */
public final class IntArrayPool {
    private static int[][] pool;
    private static boolean[] inUse;
    private static Object lock = new Object();
    
    // 整数数组到其在池中索引的映射
    private static Hashtable indexByArray = null;
    
    /**
     * 初始化对象池
     */
    public static void initPool() {
        indexByArray = new Hashtable();
        
        // 分配数组和标记数组
        pool = new int[3000][3];
        inUse = new boolean[3000];
        
        // 初始化所有数组为未使用状态
        for (int i = 0; i < 3000; i++) {
            pool[i] = new int[3];
            inUse[i] = false;
        }
    }
    
    /**
     * 获取一个整数数组
     * @return 大小为3的整数数组
     */
    public static int[] acquire() {
        for (int i = 0; i < 3000; i++) {
            // The flag is read without the lock to skip busy slots cheaply, then re-checked under
            // the lock before the slot is claimed.
            if (!inUse[i]) {
                synchronized (lock) {
                    if (!inUse[i]) {
                        // 将数组标记为使用中
                        inUse[i] = true;
                        
                        // 记录映射关系
                        indexByArray.put(pool[i], new Integer(i));
                        
                        // 返回数组
                        return pool[i];
                    }
                }
            }
        }
        
        // 如果所有槽位都已占用，创建新数组
        return new int[3];
    }
    
    /**
     * 释放一个整数数组回到对象池
     * @param array 要释放的数组
     */
    public static void release(int[] array) {
        if (array == null) {
            return;
        }
        
        synchronized (lock) {
            // 检查数组是否来自池
            Integer indexObj = (Integer) indexByArray.get(array);
            // Fallback arrays, foreign arrays and already-released arrays have no entry, so
            // releasing one of them, or releasing twice, does nothing.
            if (indexObj == null) {
                return;
            }
            
            int index = indexObj.intValue();
            
            // 验证索引和数组匹配
            if (inUse[index] && pool[index] == array) {
                
                // 标记为未使用
                inUse[index] = false;
                
                // 移除映射
                indexByArray.remove(array);
            }
        }
    }
}
