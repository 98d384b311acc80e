# The program of Friends.txt. friend.getAll and friend.getMyself answer in string register 0 (an
# array's text); friend.select answers later, in string register 0 of the function in int
# register 3: the list of the friends chosen, each with its "id" and "nick".
main:
	MOVSTR 1, "friend.getAll"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "Friends: "
	STRCAT 4, 4, 0
	MOVSTR 2, "all"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	MOVSTR 1, "friend.getMyself"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "Me: "
	STRCAT 4, 4, 0
	MOVSTR 2, "me"
	SAVESTRID 2, 3, 4
	MOVSTR 1, "view.onItem"
	MOVINT 1, onPick
	MOVSTR 2, "pick"
	CALLNATIVE 1, 1, 2
	END
onPick:
	# one friend, no filter, nobody chosen before; the answer to onPicked
	MOVSTR 1, "friend.select"
	MOVINT 1, 0
	MOVINT 2, 0
	MOVINT 3, onPicked
	MOVSTR 2, ""
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onPicked:
	# the first chosen: its id in int register 2, its nick in string register 6
	AFROMSTR 0, 0
	MOVINT 1, 0
	AGETI -1, -1, 1, -1, 0, 1
	MOVSTR 5, "id"
	AGETK -1, 2, -1, 1, 5
	MOVSTR 5, "nick"
	AGETK 6, -1, -1, 1, 5
	# into the friend's private chat: no placeholder picture on the page, the sticker's picture and action
	MOVSTR 1, "chat.sendImage"
	MOVSTR 2, "none"
	MOVSTR 3, "pic:yellow-64x64"
	MOVSTR 4, "mochat:SendSticker?sticker=smile"
	CALLNATIVE 1, 2, 2
	MOVSTR 4, "Sticker sent to "
	STRCAT 4, 4, 6
	MOVSTR 2, "pick"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
