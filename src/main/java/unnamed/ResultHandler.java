package unnamed;

/**
 * Single-method callback that receives a MenuList.
 */
public interface ResultHandler {
    void handle(MenuList menuList);
}
