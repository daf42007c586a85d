/*
 * Shows the about screen. paint draws a centred image, loaded on first use from the bundled
 * about.png, then the back-key footer, then a title and version string over the image. The title
 * is chosen from four fixed strings by two ResourceConfig flags. back posts "return" to the host.
 */
package norvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import localres.ResourceConfig;
import wnd.Window;
import wnd.WindowHost;

public final class AboutWindow extends Window {

	public AboutWindow(String title, WindowHost windowHost) {
		super(title, windowHost);
	}

	static {
		String[] titles = {"发音英汉双解词典", "2007-07-09 V 1.0.6"};
	}
	/**
	 * 加载此选项时，所采用的图片 
	 */
	private Image aboutImage = null;
	
	/**
	 * The order matters: the image goes first so that the footer and the title text are drawn on
	 * top of it.
	 */
	protected final void paint(Graphics g) {
		drawImage(g);
		drawFooter(g);
		drawTitle(g);
	}

	private void drawTitle(Graphics g) {
		String t0;
		// The first two strings use traditional characters and the last two simplified ones;
		// soundEnabled picks the variant that names the sound feature.
		if(ResourceConfig.hasFtBuild){
			if(ResourceConfig.soundEnabled){
				t0 = "中英文发声雙解詞典";
			}
			else{
				t0 = "中英文雙解詞典";
			}
		}else{
			if(ResourceConfig.soundEnabled){
				t0 = "发音英汉双解词典";
			}
			else{
				t0 = "英汉双解词典";
			}
		}
		String t1 = new String("1.1.1" );
		// Centres the title horizontally and places it 15 px above the vertical centre. For
		// example, a 176 px screen and a 100 px title give x = 38. A negative result is clamped to
		// 0.
		int x =
			( width() -ResourceConfig.defaultFont.stringWidth(t0))/2;
		int y =
			( height() -ResourceConfig.defaultFont.getHeight())/2 -  15;
		x= (x>0)?x:0;
		y= (y>0)?y:0;
		g.setColor(ResourceConfig.getColor(ResourceConfig.fgColorIndex));
		g.drawString(t0,x,y,0);
		// The version line starts at the title's horizontal midpoint, two font heights lower, so
		// it begins at the centre rather than being centred itself.
		g.drawString(t1,  x + ResourceConfig.defaultFont.stringWidth(t0)/2
				, y + ResourceConfig.defaultFont.getHeight()*2,
				0);
	}

	public final void drawImage(Graphics g) 
	{	if (aboutImage== null) 
		{
			loadImage();
		}
		int x = (
				width()-aboutImage.getWidth()
				)/2;
		int y = (
				height() -aboutImage.getHeight())/2;
		x = (x>0)?x:0;
			y = (y>0)?y:0;
	g.drawImage(aboutImage,x,y,0);
	}
	public final void drawFooter(Graphics g) {
		ScreenPainter.drawBackKey(g);
	}
	
	private void loadImage()
	{
		if (aboutImage != null) 
			{
				aboutImage= null;
			}
		try{
			// On IOException only a message is printed and the field stays null.
			aboutImage= Image.createImage("/res/about.png")	;
		} catch (IOException e) {
			System.out.print("Load about image error");
		}
	}

	public final void back() { 
		postCommand("return");
	}
}
