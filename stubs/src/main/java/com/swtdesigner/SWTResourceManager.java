/*
 * Stand-in for com.swtdesigner.SWTResourceManager, the resource cache class that the WindowBuilder
 * (SWT Designer) GUI editor generates into projects; no Maven registry serves it. This small
 * replacement has only the members jaf calls: images loaded from the class path and fonts, created
 * on the current display and cached by key for the life of that display. A missing image resource
 * gives a small red square, as the original does.
 */
package com.swtdesigner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

/**
 * Cached images and fonts of the current display.
 */
public class SWTResourceManager {

	private static final Map<String, Resource> RESOURCES = new HashMap<String, Resource>();

	/**
	 * Returns the image at the class-path resource path, relative to the class as
	 * <code>Class.getResourceAsStream</code> resolves it (a leading "/" makes it absolute).
	 * @param clazz the class the path is resolved against
	 * @param path the resource path
	 * @return the cached image
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = "image|" + clazz.getName() + "|" + path;
		Image image = (Image) getCached(key);
		if (image == null) {
			Display display = Display.getCurrent();
			InputStream inputStream = clazz.getResourceAsStream(path);
			if (inputStream != null) {
				try {
					image = new Image(display, inputStream);
				}
				finally {
					try {
						inputStream.close();
					}
					catch (IOException exception) {
						// nothing left to do
					}
				}
			}
			else {
				image = new Image(display, 10, 10);
				GC gc = new GC(image);
				gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
				gc.fillRectangle(0, 0, 10, 10);
				gc.dispose();
			}
			RESOURCES.put(key, image);
		}
		return image;
	}

	/**
	 * @param name the font name
	 * @param height the font height in points
	 * @param style the style, <code>SWT.NORMAL</code>, <code>SWT.BOLD</code> and/or <code>SWT.ITALIC</code>
	 * @return the cached font
	 */
	public static Font getFont(String name, int height, int style) {
		String key = "font|" + name + "|" + height + "|" + style;
		Font font = (Font) getCached(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), name, height, style);
			RESOURCES.put(key, font);
		}
		return font;
	}

	/**
	 * @param baseFont the font
	 * @return the cached bold variant of the font
	 */
	public static Font getBoldFont(Font baseFont) {
		FontData[] fontDatas = baseFont.getFontData();
		String key = "boldFont|" + fontDatas[0];
		Font font = (Font) getCached(key);
		if (font == null) {
			for (FontData fontData : fontDatas)
				fontData.setStyle(fontData.getStyle() | SWT.BOLD);
			font = new Font(Display.getCurrent(), fontDatas);
			RESOURCES.put(key, font);
		}
		return font;
	}

	/**
	 * The cached resource of the key, unless it is disposed or belongs to another (earlier) display.
	 */
	private static Resource getCached(String key) {
		// Unlike the library class, which returns whatever it cached, this one recreates a
		// resource that is disposed or belongs to another display. It offers no dispose method, so
		// cached entries are never released here.
		Resource resource = RESOURCES.get(key);
		if (resource != null && (resource.isDisposed() || resource.getDevice() != Display.getCurrent()))
			resource = null;
		return resource;
	}
}
