# The program of Saved.txt: the note kept by db.save (in the app's files) and by db.memSave
# (until the app ends), shown in the lines "saved" and "memory".
main:
	CALL show
	MOVSTR 1, "view.onItem"
	MOVINT 1, onSave
	MOVSTR 2, "save"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onClear
	MOVSTR 2, "clear"
	CALLNATIVE 1, 1, 2
	END
show:
	MOVSTR 1, "db.load"
	MOVSTR 2, "note"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "Saved: "
	STRCAT 4, 4, 0
	STRLEN 1, 0
	MOVINT 2, 0
	JNE saved, 1, 2
	MOVSTR 4, "Nothing is saved."
saved:
	MOVSTR 2, "saved"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	MOVSTR 1, "db.memLoad"
	MOVSTR 2, "note"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "In memory: "
	STRCAT 4, 4, 0
	STRLEN 1, 0
	JNE inMemory, 1, 2
	MOVSTR 4, "Nothing is in memory."
inMemory:
	MOVSTR 2, "memory"
	SAVESTRID 2, 3, 4
	RET
onSave:
	MOVSTR 1, "db.save"
	MOVSTR 2, "note"
	MOVSTR 3, "a note the script saved"
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "db.memSave"
	CALLNATIVE 1, 1, 2
	CALL show
	MOVINT 0, 1
	END
onClear:
	MOVSTR 1, "db.clear"
	MOVSTR 2, "note"
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "db.memClear"
	CALLNATIVE 1, 1, 2
	CALL show
	MOVINT 0, 1
	END
