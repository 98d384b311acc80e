# The program of Broken.txt.
main:
	MOVSTR 3, "text"
	MOVSTR 2, "three"
	TOINT 1, 2
	TOSTR 5, 1
	MOVSTR 4, "three read as a number: "
	STRCAT 4, 4, 5
	MOVSTR 2, "number"
	SAVESTRID 2, 3, 4
	# a list of two in array register 0; item 1 is read, then item 5 that is not there
	MOVSTR 1, "util.strSplitByArray"
	MOVSTR 2, "red,green"
	MOVSTR 3, ","
	CALLNATIVE 1, 1, 2
	MOVSTR 3, "text"
	MOVINT 1, 1
	AGETI 4, -1, -1, -1, 0, 1
	MOVSTR 5, "Item 1: "
	STRCAT 4, 5, 4
	MOVSTR 2, "item"
	SAVESTRID 2, 3, 4
	MOVINT 1, 5
	AGETI 4, -1, -1, -1, 0, 1
	MOVSTR 2, "after"
	MOVSTR 4, "The script went on after the error."
	SAVESTRID 2, 3, 4
	END
