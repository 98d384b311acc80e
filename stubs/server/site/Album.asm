# The program of Album.txt. The photo's id, the URL of its picture, is kept in string variable 0.
strs 1
main:
	MOVSTR 1, "photo.onPhotoUploaded"
	MOVINT 1, onUploaded
	CALLNATIVE 1, 1, 2
	MOVSTR 1, "view.onItem"
	MOVINT 1, onUpload
	MOVSTR 2, "upload"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onSave
	MOVSTR 2, "save"
	CALLNATIVE 1, 1, 2
	END
onUpload:
	# the album; onStarted runs once the user has picked and titled the photo
	MOVSTR 1, "photo.uploadPhoto"
	MOVSTR 2, "Holidays"
	MOVINT 1, onStarted
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onStarted:
	# string register 0: the title
	MOVSTR 4, "Uploading "
	STRCAT 4, 4, 0
	MOVSTR 2, "status"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onUploaded:
	# string registers 0 to 2: the photo's id, the album, the error (empty when none); int register 0: uploads left
	SAVESTRVAR 0, 0
	MOVSTR 4, "Photo "
	STRCAT 4, 4, 0
	MOVSTR 5, " is in album "
	STRCAT 4, 4, 5
	STRCAT 4, 4, 1
	STRCAT 4, 4, 2
	MOVSTR 2, "status"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	# the picture shows the photo
	MOVSTR 2, "photo"
	MOVSTR 3, "src"
	SAVESTRID 2, 3, 0
	MOVSTR 1, "view.loadImages"
	CALLNATIVE 1, 1, 2
	END
onSave:
	# the picture at its size, into the app's folder
	MOVSTR 1, "photo.save"
	LOADSTRVAR 2, 0
	MOVINT 1, 64
	MOVINT 2, 48
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
