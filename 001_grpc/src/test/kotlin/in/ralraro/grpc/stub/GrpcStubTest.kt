/*
 * Drives a running stub of the shop, signup and library specs through a gRPC client. It covers
 * generated responses, example responses, error examples, nested and enum fields, request
 * validation, and a failed start on a taken port. The stub and its port live in the companion:
 * they are started once before all tests and stopped after them, and each call goes out as JSON
 * and is read back as a map.
 */
package `in`.ralraro.grpc.stub

import `in`.ralraro.core.pattern.ContractException
import `in`.ralraro.core.utilities.jsonStringToValueMap
import `in`.ralraro.core.value.JSONObjectValue
import `in`.ralraro.grpc.client.GrpcClient
import `in`.ralraro.grpc.importValidateProto
import `in`.ralraro.grpc.specFile
import `in`.ralraro.grpc.startStub
import `in`.ralraro.grpc.utils.toMap
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GrpcStubTest {
    companion object {
        private lateinit var stub: GrpcStub
        private var port = 0

        @BeforeAll
        @JvmStatic
        fun startStub() {
            System.setProperty("EXAMPLES_DIR", "")
            importValidateProto()
            startStub(specFile("shop.proto"), specFile("signup.proto"), specFile("library.proto")).let { (started, startedPort) -> stub = started; port = startedPort }
        }

        @AfterAll
        @JvmStatic
        fun stopStub() = stub.stop()
    }

    /**
     * Sends the JSON request with the descriptor file named '<spec>.pb' and returns the response
     * as JSON text.
     */
    private fun send(spec: String, fullMethodName: String, requestType: String, responseType: String, request: String) =
        GrpcClient.with("localhost", port).sendRequest("$spec.pb", requestType, responseType, fullMethodName, request)

    /**
     * The request type defaults to the method name plus Request, and it can be overridden to send
     * a message of the wrong type.
     */
    private fun call(method: String, request: String, requestType: String = "${method}Request") =
        send("shop", "shop.OrderService/$method", requestType, "${method}Response", request).toMap()

    private fun register(request: String) = send("signup", "rules.Signup/Register", "SignupRequest", "SignupResponse", request).toMap()

    @Test
    fun `the stub answers generated responses, each example its own response and an error example its status`() {
        // CreateOrder has no example, so its generated response holds every field, including the
        // nested address fields.
        val created = jsonStringToValueMap(send("shop", "shop.OrderService/CreateOrder", "CreateOrderRequest", "CreateOrderResponse",
            """{"order_id": "o-1", "qty": 2, "address": {"city": "Pune", "zip_code": "411"}, "tags": ["gift"]}"""))

        assertEquals(setOf("order_id", "status", "address", "tags", "total"), created.keys)
        assertEquals(setOf("city", "zip_code"), (created["address"] as JSONObjectValue).jsonObject.keys)
        // A request that matches an example gets that example's response. A1 and B2 each get their
        // own, and X9 is an error example answered as errorCode 5 with its message. Z0 matches
        // none and gets a generated order.
        assertEquals(mapOf("order_id" to "A1", "status" to "SHIPPED"), call("GetOrder", """{"order_id": "A1"}"""))
        assertEquals(mapOf("order_id" to "B2", "status" to "PLACED"), call("GetOrder", """{"order_id": "B2"}"""))
        assertEquals(mapOf("errorCode" to 5, "errorMessage" to "Order not found"), call("GetOrder", """{"order_id": "X9"}"""))
        assertEquals(setOf("order_id", "status"), call("GetOrder", """{"order_id": "Z0"}""").keys)
    }

    @Test
    fun `a response holds messages inside messages, repeated enums and whole numbers in double fields`() {
        fun library(method: String, responseType: String, id: String) =
            send("library", "library.Library/$method", "Req", responseType, """{"id": "$id"}""").toMap()
        // The books come back as maps whose author is itself a map and whose colors hold enum
        // names. The double value for the id whole reads as 4.0.
        val books = library("ListShelf", "Shelf", "any")["books"] as List<Map<String, Any?>>

        assertTrue(books.all { it["author"] is Map<*, *> && (it["colors"] as List<*>).all { color -> color in listOf("COLOR_UNSET", "GREEN", "BLUE") } }, books.toString())
        assertEquals(mapOf("value" to 4.0), library("GetScore", "Score", "whole"))
    }

    @Test
    fun `a request that breaks a rule, lacks a required field or has fields of another type is an invalid argument`() {
        // A customer object that meets every rule on its fields, reused by the register calls
        // below.
        val customer = """"customer": {"name": "Ann", "email": "ann@x.io", "level": 4}"""
        val tooYoung = register("""{"age": 17, $customer}""")
        val noCustomer = register("""{"age": 30}""")
        val wrongTypes = call("GetOrder", """{"qty": 3}""", requestType = "CreateOrderRequest")

        assertEquals(mapOf("id" to "user-1"), register("""{"code": "ABC", "age": 30, "seats": 3, "score": 2.5, "accepted": true, $customer}"""))
        // Age 18 is the inclusive minimum, so it passes. Age 17 fails with code 3 and a report
        // naming age, leaving out customer fails the same way, and a GetOrder request built from
        // CreateOrderRequest fields is refused for not fitting the schema.
        assertEquals(setOf("id"), register("""{"age": 18, $customer}""").keys)
        assertEquals(3, tooYoung["errorCode"])
        assertTrue(tooYoung["errorMessage"].toString().contains(">> age: Expected a number of at least 18"), tooYoung.toString())
        assertEquals(3, noCustomer["errorCode"])
        assertTrue(noCustomer["errorMessage"].toString().contains(">> customer: Key named customer was missing"), noCustomer.toString())
        assertEquals(3, wrongTypes["errorCode"])
        assertTrue(wrongTypes["errorMessage"].toString().contains("do not conform to the protobuf schema"), wrongTypes.toString())
    }

    @Test
    fun `a stub whose port is taken fails to start and stops all the same`() {
        // Gives the new stub the port the shared stub already holds, so start throws. stop must
        // still work after the failed start.
        System.setProperty("STUB_PORT", port.toString())
        val taken = GrpcStub(listOf(specFile("two.proto").path))

        assertTrue(assertThrows<ContractException> { taken.start() }.message!!.contains("Port $port cannot be bound"))
        taken.stop()
    }
}
