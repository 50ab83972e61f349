package com.ralnetro.ommy.contracts;

public final class R {
}
