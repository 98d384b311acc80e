# The program of Travel.txt and Travel2.txt; a page without one of the lines has no handler for it.
main:
	MOVSTR 1, "view.onItem"
	MOVINT 1, onBack
	MOVSTR 2, "back"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onClose
	MOVSTR 2, "close"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onCloseAll
	MOVSTR 2, "closeAll"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onBrowse
	MOVSTR 2, "browse"
	CALLNATIVE 1, 1, 2
	END
onBack:
	# one page back, without fetching it again
	MOVSTR 1, "history.back"
	MOVINT 1, 1
	MOVINT 2, 0
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onClose:
	MOVSTR 1, "history.close"
	MOVINT 1, 0
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onCloseAll:
	MOVSTR 1, "history.closeAll"
	MOVINT 1, 0
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onBrowse:
	# the browser calls onBrowsed when it closes; a thread of its own closes it after 10 seconds
	MOVSTR 1, "browser.open"
	MOVSTR 2, "http://www.chat.example/"
	MOVINT 1, onBrowsed
	CALLNATIVE 1, 1, 2
	OPENTHREAD closer
	MOVINT 0, 1
	END
closer:
	MOVINT 1, 10000
	SLEEP 1
	MOVSTR 1, "browser.close"
	CALLNATIVE 1, 1, 2
	END
onBrowsed:
	MOVSTR 2, "browser"
	MOVSTR 3, "text"
	MOVSTR 4, "The browser was open and closed."
	SAVESTRID 2, 3, 4
	END
