package com.alneno.client

import chargingserver.ChargingServer
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.net.URI

// Starts the charging server's stand-in at the address that alneno.base names, before any test runs
class ChargingServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        ChargingServer.start(URI(System.getProperty("alneno.base")).port)
    }
}
