package com.altelor.stylishclothphotoeditor;

/**
 * Static holder of the screen sizes and the app's current selection (category, frame set, frame,
 * sticker pack), read and written by the screens as the user moves through them.
 */
public class ScreenSize {
    public static int width, height, screenWidth, previewSize;

    public static int categoryId;
    public static String categoryName, categoryAppListId;

    // Frame set: server package, local folder, title and page size sent as total_frame.
    public static String packageName, folderName, title, totalFrame;
    public static String frameName, framePath, bgName, bgPath;
    public static int position;

    // Sticker pack: id, code and count; totalSticker is the page size sent as tot_sticker.
    public static String packageId, packageCode, imagePath;
    public static String totalSticker = "12";
    public static int stickerCount;

    public static String channelId = "ATNotifications";
    public static String topicPrimary = "frames", topicSecondary = "backgrounds";
}
