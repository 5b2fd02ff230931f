package game;

/**
 * A row of the online ranking.
 */
public final class Entry
{
	/** The position in the ranking. */
	public int rank;
	
	/** The nickname. */
	public String title;
	
	/** The text the server sends with the row. */
	public String description;
	
	/** The score. */
	public int value;
}
