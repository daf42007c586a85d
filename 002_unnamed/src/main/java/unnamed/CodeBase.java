package unnamed;

/**
 * The name RouteController uses for ConstantTables; it adds nothing.
 */
public final class CodeBase extends ConstantTables {

    private CodeBase() {
    }
}
