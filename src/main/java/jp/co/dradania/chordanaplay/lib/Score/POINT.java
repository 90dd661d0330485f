package jp.co.dradania.chordanaplay.lib.Score;

/**
 * A vertex of DrawStaff.Polygon.
 */
public class POINT {
	public int x;
	public int y;
}
