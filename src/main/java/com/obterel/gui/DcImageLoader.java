/*
 * Maps short string ids to bundled image resources through a registry built once when the class is
 * first used. Each image is created on its first request and then shared by every caller,
 * including image views. Model and bootloader lookups build the id from a "dc." or "tx." prefix
 * plus the bootloader's string form, so registry keys must use the same form.
 */
package com.obterel.gui;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcModel;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DcImageLoader {
    /**
     * Filled only by the static initializer; afterwards it is only read.
     */
    private static final HashMap<String, ImageDescriptor> images;

    static {
        images = new HashMap<>();

        ImageDescriptor[] initializer = new ImageDescriptor[] {
                // Dive computers models
                new ImageDescriptor("dc." + DcBootloader.IX3M,     "/gui/images/dc-ix3mgps.png"),
                new ImageDescriptor("dc." + DcBootloader.IX3M_PRO, "/gui/images/dc-ix3mpro.png"),
                new ImageDescriptor("dc." + DcBootloader.IDIVE,    "/gui/images/dc-idive2.png"),
                new ImageDescriptor("dc." + DcBootloader.IDIVE_HD, "/gui/images/dc-idivecolor.png"),
                new ImageDescriptor("dc." + DcBootloader.IX3M_2021,       "/gui/images/iX3M-2021-Gps.png") ,
                new ImageDescriptor("dc." + DcBootloader.IX3M_2021_PRO,   "/gui/images/iX3M-2021-pro.png") ,
                new ImageDescriptor("dc." + DcBootloader.IX3M_2,          "/gui/images/iX3M-2.png") ,
                new ImageDescriptor("dc." + DcBootloader.IX3M_2_PRO,      "/gui/images/iX3M-2-pro.png"),
                // Dive computers with unknown model
                new ImageDescriptor("dc",                       "/gui/images/dc-unknown.png"),
                // Transmitters models
                new ImageDescriptor("tx." + DcBootloader.WPT,      "/gui/images/wpt-v1.png"),
                // Transmitters with unknown model
                new ImageDescriptor("tx",                       "/gui/images/wpt-unknown.png"),
                // Assets
                new ImageDescriptor("icon.error",               "/gui/images/icon-error.png"),
                new ImageDescriptor("icon.notice",              "/gui/images/icon-notice.png"),
                new ImageDescriptor("icon.ok",                  "/gui/images/icon-ok.png"),
                new ImageDescriptor("icon.warning",             "/gui/images/icon-warning.png"),
                new ImageDescriptor("inline.info.18",           "/gui/images/inline-info-18px.png"),
                new ImageDescriptor("inline.notice.18",         "/gui/images/inline-notice-18px.png"),
                new ImageDescriptor("icon.code.ok",             "/gui/images/icon-code-ok-18px.png"),
                new ImageDescriptor("icon.code.ko",             "/gui/images/icon-code-ko-18px.png")
        };

        // Register every descriptor by its id
        for (ImageDescriptor descriptor: initializer) {
            // Ids are map keys, so a repeated id would replace the earlier descriptor.
            images.put(descriptor.id, descriptor);
        }
    }

    @Nullable
    static Image getImageForModel(@NotNull DcModel model) {
        return getImageForBootloader(model.bootloader);
    }

    @Nullable
    static Image getImageForBootloader(@NotNull DcBootloader bootloader) {
        // A bootloader without a registered entry yields null; this never falls back to the plain
        // "dc" or "tx" entries, which are reachable only through getImage with that exact id.
        return bootloader.isDiveComputer() ? getImage("dc." + bootloader) : getImage("tx." + bootloader);
    }

    @Nullable
    static Image getImage(@Nullable String id) {
        // No null key is ever registered, so a null id returns null here.
        ImageDescriptor desc = images.get(id);
        return desc != null ? desc.getCachedImage() : null;
    }

    /**
     * Every time you use this method a new image view is created
     */
    @Nullable
    static ImageView getImageView(@Nullable String id) {
        if (id == null) {
            return null;
        }
        ImageDescriptor desc = images.get(id);
        // The view is new on each call, but the Image inside it is the shared cached one.
        return desc != null ? new ImageView(desc.getCachedImage()) : null;
    }

    private static class ImageDescriptor {
        protected final String id;
        protected final String url;
        private Image cachedImage;

        private ImageDescriptor(String id, String sourceAsset) {
            this.id = id;
            // The asset path is resolved on the classpath when the registry is built, and its URL
            // string is stored.
            url = DcImageLoader.class.getResource(sourceAsset).toExternalForm();
            cachedImage = null;
        }

        @NotNull
        private Image getCachedImage() {
            // Locking the descriptor means threads requesting the same image at once still create
            // only one Image.
            synchronized (this) {
                // Load lazily on first request
                if (cachedImage == null) {
                    // The true flag loads in the background, so the Image returns at once while
                    // its pixels arrive later.
                    cachedImage = new Image(url, true);
                }
            }
            return cachedImage;
        }
    }
}
