package com.dorvavia.ejb.cm.event;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.event.Event;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Translates a Dorvavia Event to JMS Message properties.
 * 
 */
public class EventTranslator
{
    /** 
     * The fully qualified class name of this class.
     */
    protected static final String CLASS = EventTranslator.class.getName();

    /** 
     * The logging interface.
     */
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Sets message attributes from event attributes.
     * 
     * @param message JMS Message.
     * @param event Dorvavia Event
     * @throws CMException if message properties couldn't be set
     */
    static public void setMessageProperties(final Message message,
                                            final Event   event)
        throws CMException
    {
    	// Only JMS and security failures abort the whole call, as an OperationFailureException. A
    	// reflection error on a single field is logged, and the loop goes on with the next field.
    	try {

    		// getFields returns only public fields, including inherited and static ones. Every
    		// such field of the concrete event class becomes a message property named after the
    		// field, so adding a public field to an event adds a property to every message for it.
    		Field properties[] = event.getClass().getFields();
    		
    		logger.logp(Level.FINE, CLASS, "setMessageProperties",
                "Field properties to set", properties);

            // A field that fails here is skipped, so the message can carry only part of the
            // event's fields.
            for (int i = 0; i < properties.length; i++) {
                try {
                    setMessageProperty(message,
                                       properties[i],
                                       event);
                } catch (IllegalAccessException iae) {
                    logger.logp(Level.SEVERE,
                                CLASS, "setMessageProperties",
                                "Reflection error. Unable to set field '" +
                                properties[i] +
                                "' for event '" + event + "'",
                                new Object [] { iae });
                } catch (IllegalArgumentException iae) {
                    logger.logp(Level.SEVERE,
                                CLASS, "setMessageProperties",
                                "Reflection error. Unable to set field '" +
                                properties[i] +
                                "' for event '" + event + "'",
                                new Object [] { iae });
                }
            }

            // Additional strings are set after the fields. On a name clash, the additional string
            // is the value set last for that property.
            Map additions = event.getAdditionalStrings();

            // A null map adds nothing, and an empty map sets nothing.
            if (additions != null) {

                logger.logp(Level.FINE, CLASS, "setMessageProperties",
                            "Additinal properties to set", 
                            new Object [] { additions });

                Iterator iter = additions.keySet().iterator();

                while (iter.hasNext()) {
                    // Keys and values are cast to String. A non-String entry raises
                    // ClassCastException, which neither catch below handles.
                    String key = (String)iter.next();
                    String value = (String)additions.get(key);

                    message.setStringProperty(key, value);
                }
            }
        
		} catch (JMSException jmse) {
            throw new OperationFailureException("Faild to set message " +
                                                "properties for event '" +
                                                event + "'",
                                                jmse);
		} catch (SecurityException se) {
            throw new OperationFailureException("Faild to get properties " +
                                                "for event '" +
                                                event + "'",
                                                se);
		}
    }

    /**
     * Sets a message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setMessageProperty(final Message message,
                                             final Field   property,
                                             final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        // Primitive fields go to the typed setters and String fields to setStringProperty.
        // Everything else goes to setObjectProperty, including wrapper types such as Integer.
        Class type = property.getType();

        if (type.isPrimitive()) {
            setPrimitiveProperty(message, property, data);
        } else {
            if (type.equals(String.class)) {
                setStringProperty(message, property, data);
            } else {
                setObjectProperty(message, property, data);
            }
        }
    }

    /**
     * Sets a primitive message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setPrimitiveProperty(final Message message,
                                               final Field   property,
                                               final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        Class type = property.getType();

        // Each primitive type has exactly one Class object, so an identity comparison is enough
        // here.
        if (type == Boolean.TYPE) {
            setBooleanProperty(message, property, data);
        } else if (type == Byte.TYPE) {
            setByteProperty(message, property, data);
        } else if (type == Character.TYPE) {
            setCharProperty(message, property, data);
        } else if (type == Double.TYPE) {
            setDoubleProperty(message, property, data);
        } else if (type == Float.TYPE) {
            setFloatProperty(message, property, data);
        } else if (type == Integer.TYPE) {
            setIntProperty(message, property, data);
        } else if (type == Long.TYPE) {
            setLongProperty(message, property, data);
        } else if (type == Short.TYPE) {
            setShortProperty(message, property, data);
        } else if (type.equals(Boolean.TYPE)) {
            setBooleanProperty(message, property, data);
        } else if (type.equals(Byte.TYPE)) {
            setByteProperty(message, property, data);
        } else if (type.equals(Character.TYPE)) {
            setCharProperty(message, property, data);
        } else if (type.equals(Double.TYPE)) {
            setDoubleProperty(message, property, data);
        } else if (type.equals(Float.TYPE)) {
            setFloatProperty(message, property, data);
        } else if (type.equals(Integer.TYPE)) {
            setIntProperty(message, property, data);
        } else if (type.equals(Long.TYPE)) {
            setLongProperty(message, property, data);
        } else if (type.equals(Short.TYPE)) {
            setShortProperty(message, property, data);
        } else {
            // This should never happen
            logger.logp(Level.SEVERE, CLASS, "setPrimitiveMessageProperty",
                    "Unknown field type!");
        }
    }

    /**
     * Sets a boolean message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setBooleanProperty(final Message message,
                                             final Field   property,
                                             final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setBooleanProperty(property.getName(), 
                                   property.getBoolean(data));
    }

    /**
     * Sets a byte message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setByteProperty(final Message message,
                                          final Field   property,
                                          final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setByteProperty(property.getName(), 
                                property.getByte(data));
    }

    /**
     * Sets a char message property (stored as an int property).
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setCharProperty(final Message message,
                                          final Field   property,
                                          final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        // JMS has no char property type, so the char is widened to its int value. For example, 'A'
        // is sent as 65, and receivers must read it with getIntProperty.
        message.setIntProperty(property.getName(), 
                               property.getChar(data));
    }

    /**
     * Sets a short message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setShortProperty(final Message message,
                                           final Field   property,
                                           final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setShortProperty(property.getName(), 
                                 property.getShort(data));
    }

    /**
     * Sets an integer message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setIntProperty(final Message message,
                                         final Field   property,
                                         final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setIntProperty(property.getName(), 
                               property.getInt(data));
    }

    /**
     * Sets a long message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setLongProperty(final Message message,
                                          final Field   property,
                                          final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setLongProperty(property.getName(), 
                                property.getLong(data));
    }

    /**
     * Sets a float message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setFloatProperty(final Message message,
                                           final Field   property,
                                           final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setFloatProperty(property.getName(), 
                                 property.getFloat(data));
    }

    /**
     * Sets a double message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setDoubleProperty(final Message message,
                                            final Field   property,
                                            final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setDoubleProperty(property.getName(), 
                                  property.getDouble(data));
    }

    /**
     * Sets a string message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setStringProperty(final Message message,
                                            final Field   property,
                                            final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        message.setStringProperty(property.getName(), 
                                  (String)property.get(data));
    }

    /**
     * Sets an Object message property.
     * 
     * @param message Message.
     * @param property Property.
     * @param data Event object.
     * @throws JMSException if a property could not be set.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static protected void setObjectProperty(final Message message,
                                            final Field   property,
                                            final Event   data)
        throws JMSException, IllegalArgumentException, IllegalAccessException
    {
        // The value is passed through unchanged. JMS accepts only primitive wrappers and String as
        // object properties and throws MessageFormatException for anything else. That exception is
        // a JMSException, so it ends setMessageProperties instead of being logged per field.
        message.setObjectProperty(property.getName(), 
                                  property.get(data));
    }
}
