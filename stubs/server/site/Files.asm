# The program of Files.txt. The picked file's path and name are kept in string variables 0 and 1;
# on the server it is myfiles:<name>, its copy on the phone copy-<name>.
strs 2
main:
	MOVSTR 1, "view.onItem"
	MOVINT 1, onSelect
	MOVSTR 2, "select"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onUpload
	MOVSTR 2, "upload"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onDownload
	MOVSTR 2, "download"
	CALLNATIVE 1, 1, 2
	MOVINT 1, onRun
	MOVSTR 2, "run"
	CALLNATIVE 1, 1, 2
	END
onSelect:
	MOVSTR 1, "file.selectOne"
	MOVINT 1, onSelected
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onSelected:
	# string register 0: {"path":..,"name":..,"size":..,"lastModified":..}
	AFROMSTR 0, 0
	MOVSTR 5, "path"
	AGETK 6, -1, -1, 0, 5
	SAVESTRVAR 0, 6
	MOVSTR 5, "name"
	AGETK 6, -1, -1, 0, 5
	SAVESTRVAR 1, 6
	MOVSTR 5, "size"
	AGETK -1, 2, -1, 0, 5
	TOSTR 7, 2
	MOVSTR 4, "Picked "
	STRCAT 4, 4, 6
	MOVSTR 5, ", "
	STRCAT 4, 4, 5
	STRCAT 4, 4, 7
	MOVSTR 5, " bytes"
	STRCAT 4, 4, 5
	MOVSTR 2, "file"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onUpload:
	# the server's URL, the phone's file; the result to onUploaded
	MOVSTR 1, "file.uploadOne"
	MOVSTR 2, "myfiles:"
	LOADSTRVAR 3, 1
	STRCAT 2, 2, 3
	LOADSTRVAR 3, 0
	MOVINT 1, onUploaded
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onUploaded:
	# int register 0: 0 done, 1 cancelled, 3 failed; string register 0: the file sent
	MOVSTR 4, "Upload of "
	STRCAT 4, 4, 0
	MOVSTR 5, " ended: "
	STRCAT 4, 4, 5
	TOSTR 5, 0
	STRCAT 4, 4, 5
	MOVSTR 2, "up"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onDownload:
	MOVSTR 1, "file.downloadOne"
	MOVSTR 2, "myfiles:"
	LOADSTRVAR 3, 1
	STRCAT 2, 2, 3
	MOVSTR 4, "copy-"
	STRCAT 3, 4, 3
	MOVINT 1, onDownloaded
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
onDownloaded:
	# int register 0 as for the upload; string register 0: the server's URL
	MOVSTR 4, "Download of "
	STRCAT 4, 4, 0
	MOVSTR 5, " ended: "
	STRCAT 4, 4, 5
	TOSTR 5, 0
	STRCAT 4, 4, 5
	MOVSTR 2, "down"
	MOVSTR 3, "text"
	SAVESTRID 2, 3, 4
	END
onRun:
	# the phone's viewer opens the picked file
	MOVSTR 1, "file.run"
	MOVSTR 2, "file://"
	LOADSTRVAR 3, 0
	STRCAT 2, 2, 3
	MOVINT 1, 0
	CALLNATIVE 1, 1, 2
	MOVINT 0, 1
	END
