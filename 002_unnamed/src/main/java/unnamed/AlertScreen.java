/*
 * A PagedMenuScreen subclass that declares no fields, constructors or methods of its own.
 */
package unnamed;

public final class AlertScreen extends PagedMenuScreen {
    
    static {
    	String home[] = new String[1];
		home[0] = "ebrowser://home";
    }

}
