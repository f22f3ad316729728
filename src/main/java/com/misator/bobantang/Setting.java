package com.misator.bobantang;

/**
 * The settings screen opened on SDK 11 and below: the same screen as Setting_2.
 */
public class Setting extends Setting_2 {
}
