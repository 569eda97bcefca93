/*
 * Exposes a Spring bean holding a Jackson module that makes Dinero travel as a JSON string.
 * Writing uses the value's toString, and reading passes the incoming token's text to Dinero.de.
 */
package com.garrirex.sabal.api.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.garrirex.sabal.core.dinero.Dinero;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Serializa {@link Dinero} como texto JSON (su {@code toString()}) y lo
 * deserializa con {@link Dinero#de(String)} a partir del valor recibido.
 */
@Configuration
public class DineroJacksonModule {

    @Bean
    public SimpleModule dineroModule() {
        SimpleModule modulo = new SimpleModule("Dinero");

        // Always writes a JSON string token, never a number, so clients get exactly the text that
        // toString produces.
        modulo.addSerializer(Dinero.class, new StdSerializer<Dinero>(Dinero.class) {
            @Override
            public void serialize(Dinero valor, JsonGenerator gen, SerializerProvider provider)
                    throws IOException {
                gen.writeString(valor.toString());
            }
        });

        // getValueAsString also returns the text of numeric scalar tokens, so a JSON number such
        // as 12.50 reaches Dinero.de as the text "12.50".
        modulo.addDeserializer(Dinero.class, new StdDeserializer<Dinero>(Dinero.class) {
            @Override
            public Dinero deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return Dinero.de(p.getValueAsString());
            }
        });

        return modulo;
    }
}
