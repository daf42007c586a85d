package phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: MicroEmulator without a window, on the 240x320 device, with record stores kept in
 * memory for as long as this phone lives, so that a MIDlet can be started again on them. Keys go
 * in as the device sends them; fields of the MIDlet's objects are read by name.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private final Common emulator;

	public Phone(String midletClass, String... options) throws Exception {
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(headless);
		List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--device",
				"org/microemu/device/large/device.xml"));
		args.addAll(Arrays.asList(options));
		args.add(midletClass);
		emulator.initParams(args, new DeviceEntry("Large device", null,
				"org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
	}

	/** Starts the MIDlet, a new instance with fresh classes each time, on the same record stores. */
	public Phone start() {
		emulator.initMIDlet(true);
		return this;
	}

	public MIDlet midlet() {
		return MIDletBridge.getMIDletAccess().midlet;
	}

	public Displayable screen() {
		return display().getCurrent();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Presses and releases device buttons by key code, as the emulator's keypad does. A soft key's
	 * command goes to the current screen on the event thread, and the key waits for it:
	 * MicroEmulator's repaint from another thread can meet the event thread's paint
	 * (EventDispatcher.put reads scheduledPaintEvent unlocked).
	 */
	public Phone press(int... keys) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (int key : keys) {
			J2SEButton button = button(key);
			Command command = (key == LEFT_SOFT || key == RIGHT_SOFT)
					&& !DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode() ? softKeyCommand(button) : null;
			if (command != null) {
				Displayable current = display().getCurrent();
				CompletableFuture<Void> handled = new CompletableFuture<Void>();
				Display.getDisplay(midlet()).callSerially(() -> {
					try {
						display().commandAction(command, current);
						handled.complete(null);
					} catch (Throwable e) {
						handled.completeExceptionally(e);
					}
				});
				try {
					handled.get(10, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw new IllegalStateException("command " + command.getLabel(), e);
				}
			} else {
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
			}
			settle();
		}
		return this;
	}

	/**
	 * The current screen's command on a soft key, as the device maps them, or null (none, or the
	 * device's menu of the commands, which the keypad then opens). A MIDlet of an earlier start
	 * still runs and sets the device's soft keys whenever its own screen changes, so they are set
	 * to the current screen's commands until the key holds one of them.
	 */
	private Command softKeyCommand(J2SEButton button) {
		Vector<?> commands = display().getCurrentUI().getCommandsUI();
		while (true) {
			CommandManager.getInstance().updateCommands(commands);
			Command command = ((SoftButton) button).getCommand();
			for (Object ui : commands) {
				if (((CommandUI) ui).getCommand() == command) {
					return command;
				}
			}
			if (command == null || command == CommandManager.CMD_MENU) {
				return null;
			}
		}
	}

	private static J2SEButton button(int keyCode) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getKeyCode() == keyCode) {
				return (J2SEButton) button;
			}
		}
		throw new IllegalArgumentException("no button with key code " + keyCode);
	}

	/**
	 * Paints the current screen as the device would, so that a fault in paint fails the test.
	 * With -Dphone.shots=DIR the picture is also saved there as NAME.png.
	 */
	public javax.microedition.lcdui.Image paint(String name) throws Exception {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		display().paint(image.getGraphics());
		String dir = System.getProperty("phone.shots");
		if (dir != null) {
			int[] rgb = new int[240 * 320];
			image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
			java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320,
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			out.setRGB(0, 0, 240, 320, rgb, 0, 240);
			javax.imageio.ImageIO.write(out, "png", new java.io.File(dir, name + ".png"));
		}
		return image;
	}

	/** Waits for the event thread to handle what was sent. */
	public void settle() {
		try {
			Thread.sleep(60);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to five seconds for a screen of the class named. */
	public Displayable waitFor(String screenClass) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Displayable current = screen();
			if (current != null && current.getClass().getName().equals(screenClass)) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screenClass + ", screen is " + screen());
	}

	/** A field of an object, or with a class name of a static, read through the MIDlet's classes. */
	public static Object get(Object target, String name) throws Exception {
		Class<?> type = target.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** Calls a public method of the MIDlet's object by name. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (java.lang.reflect.Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public Object getStatic(String className, String name) throws Exception {
		Field field = Class.forName(className, true, midlet().getClass().getClassLoader()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
