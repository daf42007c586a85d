package unnamed;

/**
 * AppConfig under the name the form rows and the paged menu screen use for it (layout, device,
 * imageIds, images, getFont, ...).
 */
public final class Resources extends AppConfig {
}
