/*
 * Builds an ExternalisedExample from one JSON object, reading fullMethodName as text and keeping
 * request and response as JSON text, with the example name supplied at construction.
 */
package `in`.ralraro.grpc.example

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ExternalisedExampleDeserializer(private val exampleName: String) : JsonDeserializer<ExternalisedExample>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ExternalisedExample {
        val node: JsonNode = p.codec.readTree(p)
        // toString writes each node back as JSON text, which matchesPattern later parses.
        return ExternalisedExample(
            node.get("fullMethodName").asText(),
            node.get("request").toString(),
            node.get("response").toString(),
            exampleName
        )
    }
}
