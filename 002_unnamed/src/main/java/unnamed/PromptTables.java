package unnamed;

public final class PromptTables {

	/**
	 * Each table holds exactly two ids, so valid indexes are 0 and 1.
	 */
	public static final int primaryIds[]={495,488};
	public static final int secondaryIds[]={497,489};
	public static final int tertiaryIds[]={494,486};
	
	static {
		int primaryIdsTest[]={494,487};
	}
	
}
