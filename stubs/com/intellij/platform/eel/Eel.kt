// Stand-in for the host IDE's execution environment types.
package com.intellij.platform.eel

interface EelDescriptor

interface EelMachine
