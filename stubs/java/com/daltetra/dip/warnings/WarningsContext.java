// Stand-in for the platform's warnings collector (nothing here reports warnings).
package com.daltetra.dip.warnings;

public class WarningsContext {
}
