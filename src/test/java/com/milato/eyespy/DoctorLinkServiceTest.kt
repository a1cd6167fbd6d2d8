/*
 * Tests registry parsing and the two ways of resolving a practice, by clinic code and by deep
 * link, against a local HTTP registry that runs for the length of each test. A Matched result
 * carries the practice record and a source tag naming how it was found. Every rejection returns
 * the same Invalid value.
 */
package com.milato.eyespy

import android.net.Uri
import com.milato.eyespy.data.DoctorLinkService
import com.milato.eyespy.data.DoctorLinkService.LookupResult
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoctorLinkServiceTest {
    /**
     * Started before and stopped after every test, so each test gets a fresh server; stop(0) shuts
     * it down without waiting for open exchanges.
     */
    private lateinit var registry: HttpServer

    @Before fun start() {
        registry = servePracticeRegistry()
    }

    @After fun stop() = registry.stop(0)

    private fun link(uri: String) = runBlocking { DoctorLinkService.resolveFromDeepLink(Uri.parse(uri)) }

    /**
     * Gives null for any result other than Matched, so a rejected link fails the name assertion
     * rather than throwing a cast error.
     */
    private fun LookupResult.doctorName() = (this as? LookupResult.Matched)?.doctor?.doctorName

    @Test fun registryKeepsReleasedPracticesWithHttpsBookingAndAName() {
        // Only the first entry should survive. The others are unreleased, use a plain http booking
        // URL, have a blank name, have an ID made only of dashes, or are not objects. The first
        // entry spells its keys differently from the rest, so both spellings must be read.
        val payload = """[
            {"doctorId": "dr-1", "clinic_code": "ab-12", "name": " One ", "booking_url": "https://one.example/b",
             "logoURL": "http://one.example/l.png", "logoMarkUrl": "https://one.example/m.png", "compactLogoRole": "wordmark", "status": " Released "},
            {"doctorID": "D2", "clinicCode": "C2", "doctorName": "Two", "bookingURL": "https://two.example", "status": "pending"},
            {"doctorID": "D3", "clinicCode": "C3", "doctorName": "Three", "bookingURL": "http://three.example", "status": "released"},
            {"doctorID": "D4", "clinicCode": "C4", "doctorName": " ", "bookingURL": "https://four.example", "status": "released"},
            {"doctorID": "--", "clinicCode": "C5", "doctorName": "Five", "bookingURL": "https://five.example", "status": "released"},
            5
        ]"""
        // The expected values show the normalising: codes lose dashes and are uppercased ("dr-1"
        // becomes "DR1"), name and status are trimmed, status is lowercased, and the http logo URL
        // becomes null while the https mark URL is kept.
        val one = DoctorLinkService.parseRemoteRegistry(payload).single()
        assertEquals(listOf("DR1", "AB12", "One", "https://one.example/b", null, "https://one.example/m.png", "wordmark", "released"),
            listOf(one.doctorCode, one.clinicCode, one.doctorName, one.bookingUrl, one.logoUrl, one.logoMarkUrl, one.compactLogoRole, one.status))
        // Malformed JSON yields an empty list rather than an exception.
        assertEquals(emptyList<Any>(), DoctorLinkService.parseRemoteRegistry("{not json"))
    }

    @Test fun clinicCodesAreNormalisedAndMatchOnlyReleasedPractices() = runBlocking {
        // A code of only dashes and spaces is rejected, while surrounding spaces and a dash are
        // stripped from a valid code before matching.
        assertEquals(LookupResult.Invalid, DoctorLinkService.resolveByClinicCode(" -- "))
        val matched = DoctorLinkService.resolveByClinicCode(" bright-1 ") as LookupResult.Matched
        assertEquals(listOf("Bright Eyes Optometry", "clinic_code"), listOf(matched.doctor.doctorName, matched.doctor.source))
        // Both codes get the identical Invalid value, so a caller cannot tell an unreleased
        // practice from an unknown code.
        assertEquals(LookupResult.Invalid, DoctorLinkService.resolveByClinicCode("SOON99"))
        assertEquals(LookupResult.Invalid, DoctorLinkService.resolveByClinicCode("ZZZZ9"))
    }

    @Test fun linksAreAcceptedOnlyInTheirTwoFormsWithCodesThatAgree() {
        // The https form accepts a capitalised path with a trailing slash and takes either doctor
        // or code. The custom-scheme form falls back from a blank doctor parameter to id, and it
        // accepts doctor_id with an agreeing clinic code.
        assertEquals("Bright Eyes Optometry", link("https://practice-links.example/LINK/?doctor=dr-alvarez-01").doctorName())
        assertEquals("web_link", (link("https://practice-links.example/link?code=bright1") as LookupResult.Matched).doctor.source)
        assertEquals("Lakeside Vision Clinic", link("eyespy://link?doctor=%20&id=DR-OKAFOR-02").doctorName())
        assertEquals("Lakeside Vision Clinic", link("eyespy://link?doctor_id=DROKAFOR02&clinic=lake22").doctorName())
        // Each link breaks one rule: an extra path segment, plain http, another host, another
        // custom-scheme host, an unknown parameter, a doctor and clinic_code naming different
        // practices, or a doctor that does not match.
        for (rejected in listOf(
            "https://practice-links.example/link/x?doctor=DRALVAREZ01",
            "http://practice-links.example/link?doctor=DRALVAREZ01",
            "https://elsewhere.example/link?doctor=DRALVAREZ01",
            "eyespy://open?doctor=DRALVAREZ01",
            "eyespy://link?other=DRALVAREZ01",
            "eyespy://link?doctor=DRALVAREZ01&clinic_code=LAKE22",
            "eyespy://link?doctor=DRNORTH03",
        )) {
            // Passing the link as the message names the one that failed.
            assertEquals(rejected, LookupResult.Invalid, link(rejected))
        }
    }
}
