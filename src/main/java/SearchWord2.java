/**
 * Holds a search word and its priority number, which defaults to -1; priorityEntries starts null.
 */
class SearchWord2 {
	String word;

	int priorityNo;
	int[] priorityEntries;

	SearchWord2(String word,
				int priorityNo ) {
		this.word = word;
		this.priorityNo = priorityNo;
		this.priorityEntries = null;
	}

	SearchWord2( String word ) {
		this.word = word;
		this.priorityNo = -1;
		this.priorityEntries = null;
	}
}
