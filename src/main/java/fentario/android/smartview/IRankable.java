package fentario.android.smartview;

/// Smart View Framework uses "rank" to decide the importance of a SVItem.
public interface IRankable {

	/**
	 * The interface fixes no scale; the framework compares this value between SVItems.
	 */
	public int GetRank();

}
