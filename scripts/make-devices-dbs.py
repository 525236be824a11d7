#!/usr/bin/env python3
"""Writes the device discovery's SQLite files: assets dbwifi.db (hosts seen per network, columns in
the order DataBaseHelper reads by index), nic.db (vendor of a MAC prefix, from the IEEE list),
probes.db, and raw services.db, saves.db (names saved for a MAC). Run from the repository root."""
import csv
import os
import sqlite3

ASSETS = "src/main/assets"
RAW = "src/main/res/raw"


def make(path, statements, rows=()):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE android_metadata (locale TEXT)")
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    for s in statements:
        db.execute(s)
    for sql, values in rows:
        db.executemany(sql, values)
    db.commit()
    db.execute("VACUUM")
    db.close()


os.makedirs(ASSETS, exist_ok=True)
os.makedirs(RAW, exist_ok=True)

make(ASSETS + "/dbwifi.db", ["""CREATE TABLE device_same_wifi (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    deviceType INTEGER, isAlive INTEGER, position INTEGER, responseTime INTEGER,
    ipAddress TEXT, hostname TEXT, hardwareAddress TEXT, nicVendor TEXT, os TEXT,
    ssid TEXT, devicename TEXT, quen TEXT, timefirst TEXT, timelast TEXT,
    temp1 TEXT, temp2 TEXT)"""])

# MAC prefix (6 upper-case hex digits) -> vendor: the IEEE MA-L list, as Debian's ieee-data ships it
# (apt-get install ieee-data). A prefix listed twice keeps its first vendor.
with open("/usr/share/ieee-data/oui.csv", newline="", encoding="utf-8") as f:
    oui = [(row["Assignment"].upper(), row["Organization Name"].strip()) for row in csv.DictReader(f)]
make(ASSETS + "/nic.db", ["CREATE TABLE oui (mac TEXT PRIMARY KEY, vendor TEXT)"], [
    ("INSERT OR IGNORE INTO oui VALUES (?, ?)", oui)])

make(ASSETS + "/probes.db", ["CREATE TABLE probes (_id INTEGER PRIMARY KEY, port INTEGER, probe TEXT)"], [
    ("INSERT INTO probes (port, probe) VALUES (?, ?)", [
        (80, "HEAD / HTTP/1.0\r\n\r\n"),
        (21, ""),
        (22, ""),
    ])])

make(RAW + "/services.db", ["CREATE TABLE services (_id INTEGER PRIMARY KEY, port INTEGER, service TEXT)"], [
    ("INSERT INTO services (port, service) VALUES (?, ?)", [
        (21, "ftp"), (22, "ssh"), (23, "telnet"), (25, "smtp"), (53, "domain"),
        (80, "http"), (110, "pop3"), (143, "imap"), (443, "https"), (445, "microsoft-ds"),
    ])])

# _id 0 is written by the app for the phone itself.
make(RAW + "/saves.db", ["CREATE TABLE nic (_id INTEGER PRIMARY KEY, mac TEXT, name TEXT)"])
