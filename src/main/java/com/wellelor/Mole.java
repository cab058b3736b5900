/*
 * Adds nothing to MoleBase and only gives it a concrete name.
 */
package com.wellelor;

public class Mole extends MoleBase{}
