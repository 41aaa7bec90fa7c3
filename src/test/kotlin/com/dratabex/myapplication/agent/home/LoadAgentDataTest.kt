/*
 * Checks that switching AgentViewModel to another agent stops the first agent's customer listener:
 * a customer added for agent1 after the switch must not reach customers.
 */
package com.dratabex.myapplication.agent.home

import android.os.Looper
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadAgentDataTest {
    @Before fun setUp() = FirebaseApp.clearInstancesForTest()

    @Test fun loadingAnotherAgentDropsThePreviousAgentsListeners() {
        customer("Ada Obi", "08030000001")
        val viewModel = AgentViewModel()
        viewModel.loadAgentData(agent.uid)
        // Runs queued main-looper work so the listener's snapshot reaches customers.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, viewModel.customers.value.size)

        viewModel.loadAgentData("agent2")
        shadowOf(Looper.getMainLooper()).idle()
        // Registered for agent1 by default, so a still-attached agent1 listener would make the
        // list non-empty.
        customer("Chidi Eze", "08030000002")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Customer>(), viewModel.customers.value)
    }
}
