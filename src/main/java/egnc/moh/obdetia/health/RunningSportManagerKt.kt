package egnc.moh.obdetia.health
