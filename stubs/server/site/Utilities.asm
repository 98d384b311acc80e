# The program of Utilities.txt: the clock, a die, the parts of a URL, a list split and joined;
# a tap copies the joined list to the clipboard and puts an alert in the status bar.
strs 1
main:
	MOVSTR 3, "text"
	MOVSTR 1, "time.curTimeSec"
	CALLNATIVE 1, 1, 2
	TOSTR 5, 0
	MOVSTR 4, "Seconds since 1970: "
	STRCAT 4, 4, 5
	MOVSTR 2, "time"
	SAVESTRID 2, 3, 4
	# a die: randomInt(6) gives 0 to 5
	MOVSTR 1, "util.randomInt"
	MOVINT 1, 6
	CALLNATIVE 1, 1, 2
	MOVINT 2, 1
	ADD 0, 0, 2
	TOSTR 5, 0
	MOVSTR 4, "The die shows "
	STRCAT 4, 4, 5
	MOVSTR 2, "die"
	SAVESTRID 2, 3, 4
	# the parts of a URL
	MOVSTR 2, "http://www.chat.example/help/faq.html#top"
	MOVSTR 1, "util.getUrlRoot"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "Root "
	STRCAT 4, 4, 0
	MOVSTR 1, "util.getUrlPath"
	CALLNATIVE 1, 1, 2
	MOVSTR 5, ", folder "
	STRCAT 4, 4, 5
	STRCAT 4, 4, 0
	MOVSTR 1, "util.getUrlHash"
	CALLNATIVE 1, 1, 2
	MOVSTR 5, ", hash "
	STRCAT 4, 4, 5
	STRCAT 4, 4, 0
	MOVSTR 2, "url"
	SAVESTRID 2, 3, 4
	# a list split at the commas into array register 0, then joined with " + "
	MOVSTR 1, "util.strSplitByArray"
	MOVSTR 2, "red,green,,blue"
	MOVSTR 3, ","
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "util.strJoin"
	MOVSTR 2, " + "
	CALLNATIVEEX 1, 1, 2, 0
	SAVESTRVAR 0, 0
	ASIZE 1, 0
	TOSTR 5, 1
	MOVSTR 4, " colours: "
	STRCAT 4, 5, 4
	STRCAT 4, 4, 0
	MOVSTR 2, "colours"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	MOVSTR 1, "view.onItem"
	MOVINT 1, onCopy
	MOVSTR 2, "copy"
	CALLNATIVE 1, 1, 2
	END
onCopy:
	MOVSTR 1, "util.copy"
	LOADSTRVAR 2, 0
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "util.alert"
	MOVSTR 2, "A script alert: the colours are copied"
	MOVSTR 3, "mohomepage:Tools"
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
