package egnc.moh.base.compat
