/*
 * Splash screen that draws a centered background with frame overlays and then moves on to the main
 * window. startAnimation makes the canvas current and starts a thread running run. The thread
 * repaints, sleeps for the delayMs field (initialized to 500 ms) and advances frameIndex. Once
 * frameIndex reaches 2, or the sleep is interrupted, finishAnimation drops the images and calls
 * the owner's showMainMenu. Frame 0 draws the second path's image, and frame 1 draws the first
 * path's image under it when sound is enabled.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import localres.ResourceConfig;

public final class SplashCanvas extends Canvas implements Runnable {
	protected Dict owner = null;				//用Dict类显示图片类
	protected long delayMs = 500;				//图片切换延迟
	protected String splashPath = null;			//splash图片路径
	protected String[] frameImagePaths = null;	//frame图片路径
	protected int frameIndex = 0;				//frame图片索引index
	private boolean stopRequested = true;		//是否要求终止
	private Image frame0Image = null;
	private Image frame1Image = null;
	
	public SplashCanvas(Dict owner, long delayMs,
			           String splashPath, String[] frameImagePaths) {
		this.owner = owner;
		this.splashPath = splashPath;
		this.frameImagePaths = frameImagePaths;
		loadImages();
	}
	//用于加载前面的图片
	public final void loadImages() {
		try {
			// The if guards only the next statement, so the second frame image loads in every
			// build.
			if(ResourceConfig.soundEnabled)
			frame0Image = Image.createImage(frameImagePaths[0]);
			frame1Image = Image.createImage(frameImagePaths[1]);	
			} catch (Exception e) {
			System.out.println("load image出错了");
			}
	}
	//要求开始活动
	public final void startAnimation() {
		this.setFullScreenMode(true);					//全屏显示
		owner.getDisplay().setCurrent(this);			//切换显示的图片（splash）
		Thread thread = new Thread(this);
		// stopRequested starts true and must be cleared before the thread starts, or run would end
		// after one frame.
		stopRequested = false;
		thread.start();
	}
	//将处理好的图片画到屏幕上
	protected final void paint(Graphics g) { 
		drawSplash(g);								//调用画图片函数
		drawFrame(g);
	}	
												//放置splash图片位置
	protected final void drawSplash(Graphics g) {
		if (splashPath == null) {
			return;
		}
		Image img = null; 					//创建图片
		try { 
				img = Image.createImage(splashPath); 
		} catch (java.io.IOException ex) 
			{	System.out.print("Load splah image error");
			} 										//绘制图片,计算图片的显示位置
		int x,y;										//定义坐标变量
		x=(this.getWidth() - img.getWidth()) / 2;
		y=(this.getHeight() - img.getHeight()) / 2;
		g.drawImage(img,x>0?x:0,y>0?y:0,Graphics.TOP | Graphics.LEFT); //在指定的坐标位置显示图片
		
	    Font font = g.getFont();
	    Font tmpFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	    g.setFont(tmpFont);
	    int color = g.getColor();
	    g.setColor(0xffffff);
	    g.setColor(color);
	    g.setFont(font);
	}
	
	protected final void drawFrame(Graphics g) {		
		if(frameImagePaths == null) return;
		if(frameImagePaths.length<=0) return;
		if(frameIndex < 0 || frameIndex >= frameImagePaths.length) return;
		// Images are preloaded, so these checks only decide whether anything is drawn for the
		// current index.
		if(frameImagePaths[frameIndex] == null || frameImagePaths[frameIndex].length() == 0) return;
		int x = 0;
		int y = 0;
		// draw frame
		if (frameIndex == 0) { 
			g.drawImage(frame1Image,0,0,Graphics.TOP | Graphics.LEFT); 
		}
		if (frameIndex == 1) {
			if(ResourceConfig.soundEnabled)
			g.drawImage(frame0Image,0,0,Graphics.TOP | Graphics.LEFT);
			g.drawImage(frame1Image,0,0,Graphics.TOP | Graphics.LEFT); 
		}
    }
	
	public final void finishAnimation() {
		frame0Image = null;
		frame1Image = null;
		//release splash image buffer
		stopRequested = true;
		owner.showMainMenu();
		System.gc();
	}
	
	public final void run() {
		// Trace: frameIndex goes 0 to 1 after the first sleep and keeps looping, then 1 to 2 after
		// the second sleep and finishes. Two frames are shown. Without frame paths, the main
		// window appears immediately.
		if ((frameImagePaths != null) && (frameImagePaths.length > 0)) {
			while (true) {
				this.repaint();
				try {
					Thread.sleep(delayMs);
				} catch (Exception e) {
					// An interrupted sleep also ends the animation early and moves to the main
					// window.
					finishAnimation();
					break;
				}
				frameIndex++;
				// finish animation
				if (stopRequested || frameIndex >= 2) {
					finishAnimation();
					break;
				}
			}
		} else {
			// finish animation
			finishAnimation();
		}
	}
}
