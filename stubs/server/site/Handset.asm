# The program of Handset.txt. phone.getInfo and phone.sendSMS answer later, in string register 0
# of the function given in int register 1 (getInfo) or 2 (sendSMS).
main:
	MOVSTR 1, "phone.getClientType"
	CALLNATIVE 1, 1, 2
	MOVSTR 4, "Client "
	STRCAT 4, 4, 0
	MOVSTR 1, "phone.getClientVersion"
	CALLNATIVE 1, 1, 2
	MOVSTR 5, " "
	STRCAT 4, 4, 5
	STRCAT 4, 4, 0
	MOVSTR 1, "phone.getClientLang"
	CALLNATIVE 1, 1, 2
	MOVSTR 5, ", language "
	STRCAT 4, 4, 5
	STRCAT 4, 4, 0
	MOVSTR 2, "client"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	MOVSTR 1, "phone.getInfo"
	MOVINT 1, onInfo
	MOVSTR 2, "phone"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onCell
	MOVSTR 2, "cell"
	CALLNATIVE 1, 1, 2
	# the location comes when the phone has one
	MOVINT 1, onGps
	MOVSTR 2, "gps"
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "view.onItem"
	MOVINT 1, onBuzz
	MOVSTR 2, "buzz"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onSms
	MOVSTR 2, "sms"
	CALLNATIVE 1, 1, 2
	END
onInfo:
	MOVSTR 4, "Phone: "
	STRCAT 4, 4, 0
	MOVSTR 2, "info"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onCell:
	MOVSTR 4, "Cell: "
	STRCAT 4, 4, 0
	MOVSTR 2, "cell"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onGps:
	MOVSTR 4, "Location: "
	STRCAT 4, 4, 0
	MOVSTR 2, "gps"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onBuzz:
	MOVSTR 1, "phone.vibrate"
	MOVINT 1, 300
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "phone.beep"
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onSms:
	# to, text, signature; 1: send without editing; the answer to onSent
	MOVSTR 1, "phone.sendSMS"
	MOVSTR 2, "5550123"
	MOVSTR 3, "Sent by a script"
	MOVSTR 4, ""
	MOVINT 1, 1
	MOVINT 2, onSent
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onSent:
	MOVSTR 4, "SMS: "
	STRCAT 4, 4, 0
	MOVSTR 2, "sms"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
