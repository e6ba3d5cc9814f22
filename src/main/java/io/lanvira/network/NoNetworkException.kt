package io.lanvira.network

object NoNetworkException : Exception("No network connection")
