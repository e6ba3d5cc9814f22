package online.galvivio.runner.net

// Android desugar D8 retarget helper
class `BailExec$$ExternalSyntheticBackportWithForwarding0`
