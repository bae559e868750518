/*
 * Plain mutable record for one register row shown by both list adapters.
 */
package com.lanvodor.modbustestapp;

public class RegisterContent {
    public String registerType;
    public String address;
    public String value;
    public String slaveId;
    public int refreshOrSend;
    public int valueType;
}
