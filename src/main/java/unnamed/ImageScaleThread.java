package unnamed;

public class ImageScaleThread extends Thread {

    private final FileSendScreen screen;

    public void run() {
        // Compute width and scaled height for the image
        int width = FileSendScreen.getWidth(screen) - 5 - 1 - 16;
        // Multiplication comes before division, so the aspect ratio is kept. Example: target 218
        // and a 100x80 image give height 218*80/100 = 174.
        int height = width * FileSendScreen.getCapturedImage(screen).getHeight() / FileSendScreen.getCapturedImage(screen).getWidth();
        FileSendScreen.setCapturedImage(screen, ChatController.scaleImage(FileSendScreen.getCapturedImage(screen), width, height, false));
        screen.resetScroll();
        FileSendScreen.getController(screen).closeDialog();
    }

    public ImageScaleThread(FileSendScreen screen) {
        this.screen = screen;
    }
}
