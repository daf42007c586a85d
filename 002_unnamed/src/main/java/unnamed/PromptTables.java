package unnamed;

public final class PromptTables {

	/**
	 * Each table holds exactly two ids, so valid indexes are 0 and 1.
	 * The prompt ids of the distance units PromptBuilder speaks, indexed by its lang (0 metric,
	 * 1 imperial): the large unit after one, after more, and the small unit.
	 */
	public static final int singularUnits[]={495,488};
	public static final int pluralUnits[]={497,489};
	public static final int smallUnits[]={494,486};
	
	static {
		int primaryIdsTest[]={494,487};
	}
	
}
