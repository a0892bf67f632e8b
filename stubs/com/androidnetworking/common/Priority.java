// Stand-in for Fast Android Networking's Priority: a small working replacement of the members this
// app calls. The stand-in accepts it but does not reorder requests.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
