package de.photon.AACAdditionPro;

/** Stand-in for AACAdditionPro's hack types. */
public enum AdditionHackType {
    SCAFFOLD
}
