/*
 * Callback receiving the path of an image once saving ends.
 */
package com.teltetro.animarmotivar;

interface GuardadoCompletado {
    public void guardadoCompletado(String ruta);
}
