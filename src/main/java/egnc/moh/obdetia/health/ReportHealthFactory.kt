/*
 * Creates a new ReportHealth on each call, as a no-argument function.
 */
package egnc.moh.obdetia.health

private object ReportHealthFactory: () -> ReportHealth {
    override fun invoke(): ReportHealth {
        return egnc.moh.obdetia.health.ReportHealth()
    }
}
