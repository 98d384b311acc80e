# The program of PhoneBook.txt. contact.getAll answers in string register 0 (an array's text);
# contact.selectOne answers later, in string register 0 of the function in int register 2;
# contact.upload sends the contacts to the page in string register 2, int register 1 of them a
# page, its flags (0: as post data) in int register 2.
main:
	CALL show
	MOVSTR 1, "view.onItem"
	MOVINT 1, onAdd
	MOVSTR 2, "add"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onPick
	MOVSTR 2, "pick"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onUpload
	MOVSTR 2, "upload"
	CALLNATIVE 1, 1, 2
	END
show:
	MOVSTR 1, "contact.getAll"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "On the phone: "
	STRCAT 4, 4, 0
	MOVSTR 2, "all"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	RET
onAdd:
	MOVSTR 1, "contact.addOne"
	MOVSTR 2, "{\"name\":\"Frank Moss\",\"mobile\":\"5550133\"}"
	CALLNATIVE 1, 1, 2
	CALL show
	MOVINT 0, 1
	END
onPick:
	MOVSTR 1, "contact.selectOne"
	MOVINT 2, onPicked
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onPicked:
	MOVSTR 4, "Picked: "
	STRCAT 4, 4, 0
	MOVSTR 2, "pick"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onUpload:
	MOVSTR 1, "contact.upload"
	MOVSTR 2, "mohomepage:ContactsKept"
	MOVINT 1, 1
	MOVINT 2, 0
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "Uploading page by page"
	MOVSTR 2, "upload"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	MOVINT 0, 1
	END
