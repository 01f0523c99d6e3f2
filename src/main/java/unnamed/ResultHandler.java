package unnamed;

/**
 * Told which menu entry was chosen.
 */
public interface ResultHandler {
    void handle(MenuList entry);
}
