/*
 * Orders FFile lists by name, size or modification time, ascending or descending, either keeping
 * folders ahead of files or mixing them. compare applies the folder rule and hands the rest to a
 * subclass's compareFiles, with the sign flipped by dir. The static get methods build a sorter
 * from an attribute and direction, or parse both from a string such as "-time".
 */
package net.bradalin.android.app.files;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class Sorter implements Comparator<FilesProvider.FFile>
{
	
	/**
	 * DIR_ASCENDING (1) or DIR_DESCENDING (-1), multiplied into each file comparison.
	 */
	int dir;
	boolean mix;
	
	public Sorter(int dir, boolean mix) {
		this.dir = dir;
		this.mix = mix;
	}
	
	public int dir() {
		return this.dir;
	}
	
	public Sorter() {
		this(DIR_ASCENDING, false);
	}

	public abstract String attribute();

	public final static int DIR_ASCENDING = 1;
	public final static int DIR_DESCENDING = -1;

	public final static String SORT_ATTRIBUTE_NAME = "name";
	public final static String SORT_ATTRIBUTE_SIZE = "size";
	public final static String SORT_ATTRIBUTE_TIME = "time";

	public final static String SORT_DIRECTION_ASCENDING = "+";
	public final static String SORT_DIRECTION_DESCENDING = "-";

	@Override
	public int compare(FilesProvider.FFile f1, FilesProvider.FFile f2) {
		// Without mix, folders always come first and are ordered by case-insensitive name,
		// ascending; dir is not applied to them.
		if (!mix) {
			if (f1.isDir && !f2.isDir) {
				return -1;
			}
			if (!f1.isDir && f2.isDir) {
				return 1;
			}
			if (f1.isDir && f2.isDir) {
				return f1.name.toLowerCase(Locale.ROOT).compareTo(f2.name.toLowerCase(Locale.ROOT));
			}
		}
		// For example, with dir -1 and sizes 10 and 20, compareFiles gives -1 and the result is 1,
		// so the larger file sorts first.
		return dir * compareFiles(f1, f2);
	}

	protected abstract int compareFiles(FilesProvider.FFile f1, FilesProvider.FFile f2);

	public List<FilesProvider.FFile> sort(List<FilesProvider.FFile> objects) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(objects, this);
		return objects;
	}

	public final static Sorter DEFAULT_SORTER = new Sorter.SortByName(DIR_ASCENDING, false);

	private static class SortByName extends Sorter {
		public SortByName(int dir, boolean mix) { super(dir, mix); }
		@Override
		public String attribute() {
			return SORT_ATTRIBUTE_NAME;
		}
		@Override
		protected int compareFiles(FilesProvider.FFile f1, FilesProvider.FFile f2) {
			return f1.name.toLowerCase(Locale.ROOT).compareTo(f2.name.toLowerCase(Locale.ROOT));
		}
	}

	private static class SortBySize extends Sorter {
		public SortBySize(int dir, boolean mix) { super(dir, mix); }
		@Override
		public String attribute() {
			return SORT_ATTRIBUTE_SIZE;
		}
		@Override
		protected int compareFiles(FilesProvider.FFile f1, FilesProvider.FFile f2) {
			// The long difference is reduced to its sign rather than cast to int, which could lose
			// or flip it for large values.
			long diff = f1.size - f2.size;
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
	}

	private static class SortByTime extends Sorter {
		public SortByTime(int dir, boolean mix) { super(dir, mix); }
		@Override
		public String attribute() {
			return SORT_ATTRIBUTE_TIME;
		}
		@Override
		protected int compareFiles(FilesProvider.FFile f1, FilesProvider.FFile f2) {
			long diff = f1.mtime - f2.mtime;
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
	}

	public static Sorter get(String attr, int dir, boolean mix) {
		// Unknown attribute names fall back to sorting by name.
		return  attr.equals(Sorter.SORT_ATTRIBUTE_NAME) ?
					new Sorter.SortByName(dir, mix) :
					(attr.equals(Sorter.SORT_ATTRIBUTE_SIZE) ?
						new Sorter.SortBySize(dir, mix) :
						(attr.equals(Sorter.SORT_ATTRIBUTE_TIME) ?
							new Sorter.SortByTime(dir, mix) :
							new Sorter.SortByName(dir, mix)));
	}

	public static Sorter get(String by, boolean mix) {
		int dir;
		String attr;
		// Null, empty or one-character input means ascending by name. Otherwise only a leading "-"
		// selects descending, so "+size" and "xsize" are both ascending; the rest is the
		// attribute, so "-time" gives time descending.
		if (by == null || by.length() <= 1) {
			dir = Sorter.DIR_ASCENDING;
			attr = Sorter.SORT_ATTRIBUTE_NAME;
		}
		else {
			dir = by.charAt(0) == Sorter.SORT_DIRECTION_DESCENDING.charAt(0) ? Sorter.DIR_DESCENDING : Sorter.DIR_ASCENDING;
			attr = by.substring(1);
		}
		return get(attr, dir, mix);
	}


}
