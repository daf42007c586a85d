package unnamed;

/**
 * AppConfig under the name the route step rows use for it (config is the theme).
 */
public final class UiTheme extends AppConfig {
}
