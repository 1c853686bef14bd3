/*
 * Checks ApiClient against the test server: fetching results for a task id the server does not
 * know gets a non-success answer, which must be thrown as an IOException.
 */
package com.garnelor.localdeep.net

import com.garnelor.localdeep.TestServer
import java.io.IOException
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @After fun tearDown() = TestServer.stop()

    @Test(expected = IOException::class)
    fun nonSuccessAnswerThrows() {
        TestServer.start()
        ApiClient.fetchTaskResults("no-such-task")
    }
}
