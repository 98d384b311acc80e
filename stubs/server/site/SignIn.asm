# The program of SignIn.txt. user.login: the user and his password in string registers 2 and 3;
# flags in int register 1 (2: the password is plain text).
main:
	MOVSTR 1, "view.onItem"
	MOVINT 1, onBob
	MOVSTR 2, "bob"
	CALLNATIVE 1, 1, 2
	END
onBob:
	MOVSTR 1, "user.login"
	MOVINT 1, 2
	MOVSTR 2, "bob"
	MOVSTR 3, "bob123"
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
