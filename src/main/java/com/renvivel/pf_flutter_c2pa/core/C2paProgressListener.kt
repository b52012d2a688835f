package com.renvivel.pf_flutter_c2pa.core

import app.c2pa.C2paProgress

/** Receives the progress of one C2PA operation. */
typealias C2paProgressListener = (C2paProgress) -> Unit
