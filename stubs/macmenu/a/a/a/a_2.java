/*
 * Stand-in for the outside class a.a.a.a_2 (its names are hidden), the macOS application menu used
 * by ControllerHelper.setMacMenu. The real one hooks the menu into the native macOS menu bar, which
 * cannot run here. This one only has the members that method calls and hands back plain JavaFX
 * menu items; it decodes nothing and adds no labels of its own.
 */
package a.a.a;

import java.util.Locale;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/**
 * Plain stand-in for the macOS application menu: every item is a plain {@link MenuItem}, and the
 * application menu given to {@link #a(Menu)} is only kept.
 */
public class a_2 {

    private Menu applicationMenu;

    private a_2() {
    }

    /**
     * Returns a menu facility. The locale is not used: the stand-in adds no labels of its own.
     *
     * @param locale the locale the menu is built for
     * @return a new stand-in
     */
    public static a_2 a(Locale locale) {
        return new a_2();
    }

    /**
     * Returns a plain menu item showing the given application name.
     *
     * @param appName the application name
     * @return a plain menu item
     */
    public MenuItem d(String appName) {
        return new MenuItem(appName);
    }

    /**
     * Returns a plain menu item without a label.
     *
     * @return a plain menu item
     */
    public MenuItem c() {
        return new MenuItem();
    }

    /**
     * Returns a plain menu item without a label.
     *
     * @return a plain menu item
     */
    public MenuItem b() {
        return new MenuItem();
    }

    /**
     * Returns a plain menu item showing the given application name.
     *
     * @param appName the application name
     * @return a plain menu item
     */
    public MenuItem c(String appName) {
        return new MenuItem(appName);
    }

    /**
     * Takes the given menu as the application menu. With no native menu bar here it is only kept.
     *
     * @param menu the application menu
     */
    public void a(Menu menu) {
        this.applicationMenu = menu;
    }
}
