# The program of Scripts.txt. Handlers get the item's html id in string register 0 and the
# item's index in int register 0; they say they handled the tap by int register 0 = 1.
main:
	# the title gets the page's type flags before and after the script sets the error-note flag
	MOVSTR 1, "view.getPageInt"
	MOVSTR 2, "typeFlags"
	CALLNATIVE 1, 1, 2
	TOSTR 5, 0
	MOVINT 2, 2048
	OR 1, 0, 2
	MOVSTR 1, "view.setPageInt"
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "view.getPageInt"
	CALLNATIVE 1, 1, 2
	TOSTR 6, 0
	MOVSTR 1, "view.getPageStr"
	MOVSTR 2, "title"
	CALLNATIVE 1, 1, 2
	MOVSTR 3, ", flags "
	STRCAT 3, 0, 3
	STRCAT 3, 3, 5
	MOVSTR 4, " then "
	STRCAT 3, 3, 4
	STRCAT 3, 3, 6
	MOVSTR 1, "view.setPageStr"
	CALLNATIVE 1, 1, 2
	# the handlers of the two lines, and the notes button in the menu
	MOVSTR 1, "view.onItem"
	MOVINT 1, onAsk
	MOVSTR 2, "ask"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onOpen
	MOVSTR 2, "open"
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "view.addMenuItem"
	MOVSTR 2, "notes"
	MOVINT 1, 1
	CALLNATIVE 1, 1, 2
	END
onAsk:
	# a message box with two buttons; the button tapped comes to onAnswer in int register 0
	MOVSTR 1, "view.showMsgBox"
	MOVINT 1, onAnswer
	MOVINT 2, 2
	MOVSTR 2, "Ask the server to count the words of: one two three?"
	MOVSTR 3, "Yes"
	MOVSTR 4, "No"
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onAnswer:
	MOVINT 1, 0
	JNE done, 0, 1
	# the raw request: its id, where it goes, its body; the reply comes to onReply in string register 0
	MOVSTR 1, "view.sendRequest"
	MOVINT 1, onReply
	MOVSTR 2, "count"
	MOVSTR 3, "script:count"
	MOVSTR 4, "one two three"
	CALLNATIVE 1, 1, 2
done:
	END
onReply:
	MOVSTR 2, "answer"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 0
	END
onOpen:
	MOVSTR 1, "view.openUrl"
	MOVSTR 2, "mohomepage:Tools"
	MOVINT 1, 1
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
