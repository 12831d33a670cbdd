/*
 * Guice module that builds one Jackson ObjectMapper with the content ID and exception serializers
 * registered. It binds that mapper as an instance, so every injection of ObjectMapper gets the
 * same configured object.
 */
package com.dorvavia.cm.webservice.json;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.dorvavia.cm.webservice.lock.exception.ConflictException;
import com.dorvavia.service.cm.api.ContentId;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

public class JsonContentModule implements Module {
    public void configure(Binder binder) {
        ObjectMapper objectMapper = new ObjectMapper();

        SimpleModule jacksonModule = new SimpleModule("LockWebService", new Version(1, 0, 0, null));
        jacksonModule.addSerializer(ContentId.class, new ContentIdSerializer());
        jacksonModule.addKeySerializer(ContentId.class, new ContentIdKeySerializer());
        jacksonModule.addDeserializer(ContentId.class, new ContentIdDeserializer());
        jacksonModule.addKeyDeserializer(ContentId.class, new ContentIdKeyDeserializer());
        jacksonModule.addSerializer(Exception.class, new ExceptionSerializer());
        // ConflictException is registered for its own class alongside the Exception serializer, so
        // conflicts get the lock details rather than the message-only form.
        jacksonModule.addSerializer(ConflictException.class, new ConflictExceptionSerializer());
        objectMapper.registerModule(jacksonModule);

        // toInstance shares this one mapper, which is fully configured here before it is bound.
        binder.bind(ObjectMapper.class).toInstance(objectMapper);
    }
}
