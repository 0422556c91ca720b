/*
 * Stand-in for the GUI designer's generated ResourceManager helper, which no package registry
 * serves. It holds only the three members this program calls, built on SWT and JFace, and keeps
 * each font and image it makes for the life of the program.
 */
package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ResourceManager {

    private static final Map<Font, Font> boldFonts = new HashMap<>();
    private static final Map<String, Image> images = new HashMap<>();

    /**
     * Returns a bold font of the same face and size as the given one.
     */
    public static Font getBoldFont(Font baseFont) {
        Font bold = boldFonts.get(baseFont);
        if (bold == null || bold.isDisposed()) {
            FontData[] data = baseFont.getFontData();
            for (FontData d : data) {
                d.setStyle(d.getStyle() | SWT.BOLD);
            }
            bold = new Font(Display.getCurrent(), data);
            boldFonts.put(baseFont, bold);
        }
        return bold;
    }

    /**
     * Returns a descriptor of an image stored beside the class, at a path relative to it.
     */
    public static ImageDescriptor getImageDescriptor(Class<?> clazz, String path) {
        return ImageDescriptor.createFromFile(clazz, path);
    }

    /**
     * Returns the image stored beside the class, at a path relative to it.
     */
    public static Image getImage(Class<?> clazz, String path) {
        String key = clazz.getName() + '|' + path;
        Image image = images.get(key);
        if (image == null || image.isDisposed()) {
            image = getImageDescriptor(clazz, path).createImage();
            images.put(key, image);
        }
        return image;
    }
}
