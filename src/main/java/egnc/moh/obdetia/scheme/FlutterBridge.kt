package egnc.moh.obdetia.scheme
