package id.flutter.sdk.exceptions

class MassiveInternalError : Exception("Internal SDK error")

class MassiveNotInitialized : IllegalStateException("MassiveClient is not initialized")

class MassiveReinitException : IllegalStateException("MassiveClient is already initialized with another token")

class MassiveStartingException : IllegalStateException("Massive is already starting")

class ContextExpiredException : Exception("The context is no longer available")

class MassiveServiceConnectionException : Exception("Failed to connect to the Massive service")

class MassiveStartCancelledException : Exception("Massive start was cancelled")

class MassiveStartException : Exception("Failed to start Massive")

class MassiveUnknownStateException : Exception("Unknown Massive service state")
