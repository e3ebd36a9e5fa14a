package com.lorvalia.gtpin;

public
enum GTCore$CheckSDCardMode {
	NEWFROM_CONSTRUCTOR,
	INSERTED,
	REMOVED
	}
